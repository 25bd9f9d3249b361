/*
 * Shows a web page whose address comes in the launching intent under MyContent.URL_TAG, with a
 * title picked from that address and a progress bar that follows loading. init sets up the
 * WebView, loads the page and sets the title. It then attaches a chrome client and a view client,
 * and both drive the same progress bar. The close control and the back key both end the activity
 * instead of stepping back through web history.
 */
package com.dormerio.edifierdances.ui.company

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.ui.BaseActivity

class CompanyWebActivity : BaseActivity() {
    override fun layout(): Int {
        return R.layout.activity_company_web
    }

    override fun attachNavigationColor(): Int {
        return  ContextCompat.getColor(this,R.color.white)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun init(savedInstanceState: Bundle?) {
        // These settings are applied before loadUrl, so the first load already runs with
        // JavaScript, DOM storage and the database enabled.
        findViewById<WebView>(R.id.webView).settings.apply {
            blockNetworkLoads =false
            domStorageEnabled = true
            javaScriptEnabled =true
            databaseEnabled =true
            blockNetworkImage =false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        val url = intent.getStringExtra(MyContent.URL_TAG)
        findViewById<WebView>(R.id.webView).loadUrl(url!!)
        // Titles are matched by exact string equality, so any other address, even one that differs
        // only by a query or a trailing slash, gets the user guide title.
        findViewById<TextView>(R.id.titleTv).text = when {
            url == MyContent.COMPANY_URL||url== MyContent.COMPANY_URL_EN -> getString(R.string.company_introduction)
            url == MyContent.SERVICES_AGREEMENT_URL -> getString(R.string.services_agreement)
            url == MyContent.PRIVACY_POLICY_URL -> getString(R.string.privacy_policy)
            else -> getString(R.string.user_guide)
        }
        findViewById<WebView>(R.id.webView).webChromeClient = object :WebChromeClient(){
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress 100 hides the bar, and any lower value shows it again and sets its
                // progress, so a later navigation brings the bar back.
                if (100 == newProgress){
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }else{
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
                }
            }
        }

        findViewById<WebView>(R.id.webView).webViewClient = object :WebViewClient(){
            // Hides the bar without relying on the progress callback reaching 100.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
    }

    /**
     * Its single View parameter fits the signature that an android:onClick layout handler needs.
     */
    fun onViewClick(view: View) {
       finish()
    }

    /**
     * Finishes at once, so the WebView's own history is never walked back.
     */
    override fun onBackPressed() {
        finish()
    }
}
