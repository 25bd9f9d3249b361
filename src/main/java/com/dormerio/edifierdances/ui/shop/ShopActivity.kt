package com.dormerio.edifierdances.ui.shop

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.net.NetworkHelper
import com.dormerio.edifierdances.view.refreshLayout.SmartRefreshLayout
import com.dormerio.edifierdances.view.refreshLayout.constant.RefreshState
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_shop.*

class ShopActivity : BaseActivity() {

    // Start page chosen in init; onPageFinished passes it to isMultiWebUrl to decide whether the
    // back button is managed.
    lateinit var url: String
    // Pending file chooser callback from the page. onShowFileChooser sets it and onActivityResult
    // answers and clears it, so at most one is held at a time.
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    // Request code sent with the file chooser intent.
    val REQUEST_SELECT_FILE = 100


    override fun attachNavigationColor(): Int {
        return ContextCompat.getColor(this, R.color.white)
    }

    override fun init(savedInstanceState: Bundle?) {
        // The refresh listener captures this settings object, so its later cache-mode changes
        // apply to this same WebView.
        var settings: WebSettings = shop_wv.settings

        settings.setAppCacheEnabled(true)
        settings.setBlockNetworkLoads(false)
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.databaseEnabled = true
        // The first load prefers cached content and fetches only what is not cached; refreshes and
        // back navigation change this later.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Logged-in users open the store home with the saved token in the URL fragment; others get
        // one of two public entry pages, picked by ZLY.isZh().
        if (App.isLogin){
            url = "https://m.store.example/wap/index.html#/home?apptoken=${SharedPreferencesManger.getString("token")}"
        }
        else{
            if (ZLY.isZh())
                url = "http://m.store.example"
            else
                url = "https://mall.store.example/?utm_source=APP&utm_medium=APP&utm_campaign=APP"
        }

        // This only logs whether the X5 core is in use; loading goes ahead either way.
        if (shop_wv.getX5WebViewExtension()!=null) {
            ZLY.Log("商城", "x5内核webview 加载成功!")
        } else {
            ZLY.Log("商城", "x5内核webview 加载失败!")
        }

        shop_wv.loadUrl(url)
        shop_wv.webViewClient = CustomWebViewClient()
        shop_wv.webChromeClient = CustomWebChromeClient()

        // A pull refresh fetches fresh content when online and uses only the cache when offline;
        // onPageFinished then stops the spinner.
        refreshView.setOnRefreshListener {
            if (NetworkHelper.get().isConnected)
                settings.cacheMode = WebSettings.LOAD_DEFAULT
            else
                settings.cacheMode = WebSettings.LOAD_CACHE_ONLY
            shop_wv.reload()
        }



        // The on-screen back button walks the web history first and leaves through onBackPressed
        // only when there is no history.
        backBt.setOnClickListener {
            if (shop_wv.canGoBack())
                webGoBack()
            else
                onBackPressed()
        }


        closeBt.setOnClickListener {
            finish()
        }

    }

    inner class CustomWebViewClient : WebViewClient(){
        override fun shouldOverrideUrlLoading(
            view: com.tencent.smtt.sdk.WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Every link the user follows loads with the default cache policy, replacing the
            // cache-first start mode.
            view?.settings?.cacheMode = WebSettings.LOAD_DEFAULT

            val url = request?.url.toString()
            return when {
                url.startsWith("weixin://") -> {
                    // Without the app that takes the link, the user is told so.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        ZLY.showShorttimeToast(this@ShopActivity, getString(R.string.no_installed))
                    }
                    true
                }
                else -> {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        override fun onPageStarted(
            view: com.tencent.smtt.sdk.WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(
            view: com.tencent.smtt.sdk.WebView?,
            url: String?
        ) {
            super.onPageFinished(view, url)
            // Ends a pull refresh started in init once the reloaded page has finished.
            if (refreshView.state == RefreshState.Refreshing){
                refreshView.finishRefresh()
            }


            // When the start URL is one of the two privacy pages, the back button's visibility is
            // left unchanged.
            if (!isMultiWebUrl(this@ShopActivity.url))
                return

            // The back button is hidden on the first history entry and shown once there is a page
            // to return to.
            if (!shop_wv.canGoBack()){
                backBt.visibility = View.GONE
            }else{
                backBt.visibility = View.VISIBLE
            }

        }


    }

    inner class CustomWebChromeClient : WebChromeClient(){
        override fun onShowFileChooser(
            webView: com.tencent.smtt.sdk.WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // A callback that is still waiting is answered with null first, so the earlier chooser
            // request ends before the new one is stored.
            if (uploadMessage !=null){
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }

            uploadMessage = filePathCallback
            val intent = fileChooserParams?.createIntent()

            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE)
            }catch (e: ActivityNotFoundException){
                // With no chooser activity, the callback is dropped and false is returned, so the
                // WebView treats the request as not handled; true below means the result arrives
                // later through onActivityResult.
                uploadMessage = null
                Toast.makeText(
                    baseContext,
                    "Cannot Open File Chooser",
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
            return true
        }

    }


    // System back follows the refresh rule (network when connected, cache only when offline) and
    // then steps back in history; with no history, the activity finishes.
    override fun onBackPressed() {
        if (shop_wv.canGoBack()) {
            if (NetworkHelper.get().isConnected)
                shop_wv.settings.cacheMode = WebSettings.LOAD_DEFAULT
            else
                shop_wv.settings.cacheMode = WebSettings.LOAD_CACHE_ONLY

            webGoBack()
        }
        else{
            finish()
        }
    }

    // Steps back while skipping wx.tenpay.com entries. At index 5 on such a page,
    // goBackOrForward(-2) lands on index 3; at index 1 it goes back one step. At index 5 with
    // index 4 being such a page, it goes to index 2. Otherwise, below index 3 it goes back one
    // step.
    private fun webGoBack(){
        val index = shop_wv.copyBackForwardList().currentIndex
        val item = shop_wv.copyBackForwardList().getItemAtIndex(index)
        //如果是微信支付链接，返回到 index - 2处
        if(item.originalUrl.toString().startsWith("https://wx.tenpay.com/")){
            if (index - 2 < 0)
                shop_wv.goBack()
            else if (shop_wv.canGoBackOrForward(-2))
                shop_wv.goBackOrForward(-2)
            else
                shop_wv.goBack()
            return
        }

        //判断返回后的前一个页面是不是微信支付链接
        val lastIndex = index - 1
        if (index - 3 < 0) {
            shop_wv.goBack()
            return
        }
        val lastItem = shop_wv.copyBackForwardList().getItemAtIndex(lastIndex)
        //返回到 index - 3处
        if(lastItem.originalUrl.toString().startsWith("https://wx.tenpay.com/")){

            if (shop_wv.canGoBackOrForward(-3))
                shop_wv.goBackOrForward(-3)
            else
                shop_wv.goBack()
            return

        }
        shop_wv.goBack()
    }


    // Returns false only for the two listed privacy pages and true for any other URL.
    private fun isMultiWebUrl(url: String): Boolean{
        if (url == "https://www.store.example/privacy.html"||
            url == "https://www.store.example/privacyxy.html"){
            return false
        }
        return true
    }

    // Passes the chooser result, parsed by FileChooserParams.parseResult, to the page and clears
    // the callback so it is answered only once. With no pending callback, nothing happens.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (uploadMessage == null)
            return

        uploadMessage!!.onReceiveValue(
            com.tencent.smtt.sdk.WebChromeClient.FileChooserParams.parseResult(
                resultCode,
                intent
            )
        )
        uploadMessage = null
    }

    override fun layout(): Int {
        return R.layout.activity_shop
    }
}
