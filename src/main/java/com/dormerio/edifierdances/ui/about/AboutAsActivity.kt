/*
 * Shows the installed app version, opens company, service agreement and privacy pages in
 * CompanyWebActivity, and checks for a newer release. init stores the installed version name in
 * verName, which the later version check compares against. The check downloads an app list with
 * OkHttp, parses it with Gson, and either opens the newest entry's download page or shows a
 * no-new-version message.
 */
package com.dormerio.edifierdances.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.APPBean
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.utils.ToastUtil
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.net.URLConstants
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

// AboutAsActivity.kt - 关于我们 Activity
class AboutAsActivity : BaseActivity() {
    
    private var verName:String="0.0"
    
    override fun init(savedInstanceState: Bundle?) {
        // The `!!` throws if the package manager returns no version name.
        verName=App.context.packageManager.getPackageInfo(packageName,0).versionName!!
        findViewById<TextView>(R.id.appVersionTv).text=String.format(getString(R.string.version__),verName)
    }
    
    override fun layout(): Int = R.layout.activity_about_as
    
    override fun attachNavigationResource(): Int = R.mipmap.app_bg
    
    fun onViewClick(view: View) {
        when (view.id) {
            R.id.tbv_iv_left_image -> finish()
            R.id.companyIntroductionBt -> {
                val intent = Intent(this, CompanyWebActivity::class.java)
                // ZLY.isZh() picks the Chinese company page, and otherwise the English one.
                intent.putExtra(MyContent.URL_TAG, if (ZLY.isZh()) MyContent.COMPANY_URL else MyContent.COMPANY_URL_EN)
                startActivity(intent)
            }
            R.id.servicesAgreement -> {
                val intent = Intent(this, CompanyWebActivity::class.java)
                intent.putExtra(MyContent.URL_TAG, MyContent.SERVICES_AGREEMENT_URL)
                startActivity(intent)
            }
            R.id.privacyPolicy -> {
                val intent = Intent(this, CompanyWebActivity::class.java)
                intent.putExtra(MyContent.URL_TAG, MyContent.PRIVACY_POLICY_URL)
                startActivity(intent)
            }
            R.id.checkVersion -> getAppList()
        }
    }
    
    /**
     * A new OkHttpClient is built on each tap, and enqueue runs the callbacks on OkHttp's worker
     * thread rather than the UI thread.
     */
    private fun getAppList() {
        val url = URLConstants.APP_LIST
        val client = OkHttpClient()
        val request = Request.Builder().url(url).get().build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure shows the same message as having no update.
                ToastUtil.showMessage(this@AboutAsActivity, getString(R.string.app_no_new_version), Toast.LENGTH_LONG)
            }
            
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A null body returns without showing any message.
                    val string: String = response.body()?.string() ?: return
                    // The body is parsed only if it looks like a JSON array that mentions appName.
                    if (string.startsWith("[") && string.contains("appName")) {
                        val appBean = Gson()
                                .fromJson(string, APPBean::class.java)
                        // Only the last list entry is compared, and only a strictly greater
                        // handled version counts as an update. An empty list makes last() throw,
                        // which the catch below handles.
                        if (ZLY.handleVersion(appBean.last().appVersion)>ZLY.handleVersion(verName)){
                            // ACTION_VIEW hands the download page URL to whatever app handles it.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appBean.last().appDownloadPage)))
                        }else{
                            ToastUtil.showMessage(this@AboutAsActivity, getString(R.string.app_no_new_version), Toast.LENGTH_LONG)
                        }
                    } else {
                        ToastUtil.showMessage(this@AboutAsActivity, getString(R.string.app_no_new_version), Toast.LENGTH_LONG)
                    }
                } catch (e: Exception) {
                    // Parse errors and any other exception also end in the no-new-version message.
                    ToastUtil.showMessage(this@AboutAsActivity, getString(R.string.app_no_new_version), Toast.LENGTH_LONG)
                }
            }
        })
    }
    
    override fun onBackPressed() {
        finish()
    }
}
