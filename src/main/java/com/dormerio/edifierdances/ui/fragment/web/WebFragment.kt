/*
 * Shows a web page in the com.tencent.smtt WebView, with pull-to-refresh, a back button and file
 * uploads around it. onViewCreated sets up the WebView settings, loads URLConstants.FIND_URL and
 * attaches the two clients. The view client ends refreshes and shows or hides the back button as
 * each page finishes. The chrome client sends file-chooser requests to an activity, and the result
 * comes back through onActivityResult. The pending upload callback is the state these two share,
 * and webGoBack can skip history entries whose URL has a fixed prefix.
 */
package com.dormerio.edifierdances.ui.fragment.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.utils.net.NetworkHelper
import com.dormerio.edifierdances.utils.net.URLConstants
import com.dormerio.edifierdances.view.refreshLayout.SmartRefreshLayout
import com.dormerio.edifierdances.view.refreshLayout.constant.RefreshState
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebHistoryItem
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class WebFragment : Fragment() {

    private var viewModel: WebViewModel? = null
    /**
     * Assigned in onViewCreated before loading; onPageFinished reads it, so as a lateinit it must
     * be set before any page finishes.
     */
    lateinit var url:String

    /**
     * Request code that onActivityResult checks to pick out file-chooser results.
     */
    val REQUEST_SELECT_FILE = 100
    /**
     * Pending upload callback from the page; at most one is held at a time, and it is set to null
     * once it has been answered.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null


    private val customWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {

            // A callback that is still waiting gets null before it is replaced, so the earlier
            // request does not hang.
            if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
            uploadMessage = filePathCallback

            val intent = fileChooserParams?.createIntent()
            try {
                // Returning true below means the answer arrives later through onActivityResult.
                startActivityForResult(intent, REQUEST_SELECT_FILE)
            } catch (e: ActivityNotFoundException) {
                // With no app to handle the chooser intent, the callback is dropped and false goes
                // back to the WebView.
                uploadMessage = null
                Toast.makeText(App.context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
                return false
            }

            return true
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.web_fragment, container, false)
        viewModel = ViewModelProvider(this).get(WebViewModel::class.java)
        return view
    }

    private val customWebViewClient: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Following any link sets the cache mode back to LOAD_DEFAULT, undoing the cache-first
            // mode from onViewCreated.
            view?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
            val url = request?.url.toString()
            // Links with this scheme go to an outside app through ACTION_VIEW and are never loaded
            // in the WebView, so true is returned.
            if (url.startsWith("weixin://")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Without the app that takes the link, the user is told so.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(App.context, R.string.no_installed, Toast.LENGTH_LONG).show()
                }
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String?) {

            super.onPageFinished(view, url)

            // A finished load ends any running pull-to-refresh; the !! calls need the fragment
            // view to still exist.
            if(this@WebFragment.view?.findViewById<SmartRefreshLayout>(R.id.refreshView)!!.state== RefreshState.Refreshing)
                this@WebFragment.view?.findViewById<SmartRefreshLayout>(R.id.refreshView)!!.finishRefresh()

            // For the two URLs excluded by isMultiWebUrl the back button is left as it is; for any
            // other URL it is shown only while the history allows going back.
            if(!isMultiWebUrl(this@WebFragment.url))return
            if(!this@WebFragment.view?.findViewById<WebView>(R.id.shop_wv)!!.canGoBack()){
                this@WebFragment.view?.findViewById<ImageView>(R.id.backBt)?.visibility=View.GONE
            }else{
                this@WebFragment.view?.findViewById<ImageView>(R.id.backBt)?.visibility=View.VISIBLE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The WebView starts cache-first (LOAD_CACHE_ELSE_NETWORK); refreshes and link clicks
        // change this later.
        val webSettings = view.findViewById<WebView>(R.id.shop_wv)!!.settings

        webSettings.setAppCacheEnabled(true)
        webSettings.setBlockNetworkLoads(false)// open network
        webSettings.setDomStorageEnabled(true)
        webSettings.javaScriptEnabled = true
        webSettings.databaseEnabled = true
        webSettings.blockNetworkImage = false
        webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE//开启混合模式
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK


        // Set before the first load so that onPageFinished can read it.
        url=URLConstants.FIND_URL


        view.findViewById<WebView>(R.id.shop_wv)!!.loadUrl(url)

        view.findViewById<WebView>(R.id.shop_wv)!!.webViewClient=customWebViewClient

        view.findViewById<WebView>(R.id.shop_wv)!!.webChromeClient=customWebChromeClient

        // A refresh uses LOAD_DEFAULT when online and LOAD_CACHE_ONLY when offline, then reloads;
        // onPageFinished stops the refresh animation.
        view.findViewById<SmartRefreshLayout>(R.id.refreshView)!!.setOnRefreshListener {
            if(NetworkHelper.get().isConnected){
                webSettings.cacheMode = WebSettings.LOAD_DEFAULT
            }else{
                webSettings.cacheMode = WebSettings.LOAD_CACHE_ONLY
            }
            view.findViewById<WebView>(R.id.shop_wv)!!.reload()
        }
        // A tap does nothing when there is no back history.
        view.findViewById<ImageView>(R.id.backBt)?.setOnClickListener {
            if(view.findViewById<WebView>(R.id.shop_wv)!!.canGoBack()){
                webGoBack()
            }


        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Other request codes, and results with no pending callback, are ignored. parseResult
        // turns the activity result into the Uri array, and clearing the callback afterwards lets
        // the next chooser start fresh.
        if (requestCode != REQUEST_SELECT_FILE || uploadMessage == null) return
        uploadMessage!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
        uploadMessage = null
    }

    /**
     * Steps back through the history, jumping past entries whose original URL starts with the
     * prefix tested below.
     */
    private fun webGoBack(){
        val webView=view?.findViewById<WebView>(R.id.shop_wv)!!

        // index is the current position in the copied back-forward list; the !! unwraps need a
        // current item to exist.
        val index: Int? = webView.copyBackForwardList().currentIndex
        val item: WebHistoryItem? = webView.copyBackForwardList().getItemAtIndex(index!!)
        // The current page has the prefix. At index 4, a = 2, so it goes back two entries to index
        // 2 when that is allowed, otherwise one. Below index 2 it goes back one.
        if (item!!.originalUrl.toString().startsWith("https://wx.tenpay.com/")) {
            // 第三方的H5
            val a = index - 2
            if (a < 0) {
                // 可以回到之前的浏览记录（而不是completed state）
                webView.goBack()
            } else {
                // 回到另上一个网页
                val step = -2 // 回退到H5前面的一页
                if (webView.canGoBackOrForward(step)) {
                    webView.goBackOrForward(step)
                } else {
                    webView.goBack()
                }
            }
        } else { // case Normal
            // Normal page. At index 4, b = 1; if the entry at index 3 has the prefix, it goes back
            // three entries to index 1. At index 2, b = -1, so it takes a plain single step back.
            val b = index - 3
            if (b < 0) {
                // 可以回到之前的浏览记录（而不是completed state）
                webView.goBack()
            } else {
                // 判断前一个网页是不是H5，非H5可以正常返回，H5返回两个网页前
                val item_b: WebHistoryItem? = webView.copyBackForwardList().getItemAtIndex(index - 1)
                if (item_b!!.originalUrl.toString().startsWith("https://wx.tenpay.com/")) {
                    // 回到另上2个网页
                    val step = -3 // 回退到H5前面的一页
                    if (webView.canGoBackOrForward(step)) {
                        webView.goBackOrForward(step)
                    } else {
                        webView.goBack()
                    }
                } else {
                    // 可以回到上一页
                    webView.goBack()
                }
            }
        }
    }

    /**
     * Returns false only for the privacy policy and service agreement URLs, which turns off
     * back-button handling in onPageFinished.
     */
    private fun isMultiWebUrl(url:String):Boolean{
        if(url== URLConstants.PRIVACY_POLICY_URL)return false
        if(url== URLConstants.SERVICE_SAGREEMENT_URL)return false
        return true
    }


    companion object {
        fun newInstance(): WebFragment {
            return WebFragment()
        }
    }
}
