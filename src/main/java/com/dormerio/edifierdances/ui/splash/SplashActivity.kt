/*
 * Shows the splash screen and, before the main screen opens, refreshes two lists stored in
 * SharedPreferencesManger: product series under "series" and products under "product". Both are
 * fetched asynchronously with OkHttp. Each request sends the last server-supplied UpdateTime and
 * saves the new one. When a request fails, bundled JSON assets stand in for the server data. The
 * series request starts at once. The product request waits until the privacy popup has been
 * accepted, and its callbacks are what move on to MainActivity and finish this screen.
 */
package com.dormerio.edifierdances.ui.splash

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.baidu.mobstat.StatService
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.pojo.Series
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.net.URLConstants
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import java.io.IOException
import kotlin.system.exitProcess
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SplashActivity : BaseActivity() {

    companion object {
        val TAG = "SplashActivity"
    }

    /**
     * getSeries runs whether or not consent was given. Products are fetched only once the stored
     * flag is true, either now or later from the popup's agree button.
     */
    override fun init(savedInstanceState: Bundle?) {
        getSeries()
        // The same key is written as true by the agree button, so the popup appears only until it
        // is accepted once.
        if (SharedPreferencesManger.getBoolean("first_per_apply_state_new", false)) {
            getProduct()
        } else {
            showPrivacyPolicyPop()
        }

    }

    /**
     * Touch outside, back and drag dismissal are all off, so the only ways out are the exit and
     * agree buttons. The two text links open pages on top without closing the popup.
     */
    private fun showPrivacyPolicyPop() {
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .enableDrag(false)
            .asCustom(object : BottomPopupView(this@SplashActivity) {
                override fun getImplLayoutId(): Int {
                    // Picks the Chinese layout when ZLY.isZh() is true and the English one
                    // otherwise; both must define the four view ids used in onCreate.
                    return if (ZLY.isZh()) R.layout.splash_bottom_pop_layout else R.layout.splash_bottom_pop_layout_en
                }

                override fun onCreate() {
                    super.onCreate()
                    // Both links open CompanyWebActivity, passing the page address as an extra
                    // under MyContent.URL_TAG.
                    findViewById<TextView>(R.id.servicesAgreementTv).setOnClickListener {
                        val intent = Intent(this@SplashActivity, CompanyWebActivity::class.java)
                        intent.putExtra(MyContent.URL_TAG, MyContent.SERVICES_AGREEMENT_URL)
                        startActivity(intent)
                    }

                    findViewById<TextView>(R.id.privacyPolicyTv).setOnClickListener {
                        val intent = Intent(this@SplashActivity, CompanyWebActivity::class.java)
                        intent.putExtra(MyContent.URL_TAG, MyContent.PRIVACY_POLICY_URL)
                        startActivity(intent)
                    }

                    findViewById<TextView>(R.id.exitBt).setOnClickListener {

                        // Ends the whole process at once, without finishing the activity, so
                        // nothing is stored and the popup shows again on the next launch.
                        exitProcess(0)
                    }

                    // The consent flag is saved first and statistics are authorised before
                    // autoTrace starts. getProduct runs last because its callbacks leave this
                    // screen.
                    findViewById<TextView>(R.id.agreeBt).setOnClickListener {
                        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
                        StatService.setAuthorizedState(App.context, true)
                        StatService.autoTrace(this@SplashActivity)
                        dismiss()
                        getProduct()
                    }
                }
            })
            .show()
    }

    override fun layout(): Int {
        return R.layout.activity_splash
    }

    /**
     * Opens MainActivity and finishes this activity from onResponse, or from onFailure when the
     * bundled products parse to a non-empty list.
     */
    fun getProduct() {
        // Both callbacks below fill this one list.
        val list = ArrayList<ProductBean>()
        val product_url = URLConstants.PRODUCT_URL
        val client = OkHttpClient()
        val call = client.newCall(
            Request.Builder().url(product_url)
                .header(
                    "UpdateTime",
                    SharedPreferencesManger.getString(MyContent.PRODUCT_UPDATE_TIME, "0")
                )
                .get().build()
        )
        // enqueue returns immediately, and the callbacks run later on an OkHttp worker thread
        // rather than the main thread.
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                ZLY.Log(TAG, "产品列表访问失败：" + e.message)
                // The bundled defaultproducts.json must be a JSON array; each non-null element
                // becomes a ProductBean with no filtering.
                val asJsonArray = JsonParser.parseString(
                    ZLY.getJson(App.context, "defaultproducts.json")
                ).asJsonArray
                for (jsonElement in asJsonArray) {

                    if (jsonElement == null) {
                        continue
                    }

                    val productBean =
                        Gson().fromJson(jsonElement, ProductBean::class.java) ?: continue

                    list.add(productBean)
                }

                // With no fallback products nothing is stored and the screen stays as it is.
                if (list.size == 0) {
                    return
                }
                // finish after starting MainActivity keeps the splash screen out of the back
                // stack.
                SharedPreferencesManger.putList("product", list)
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val string = response.body()?.string()

                    // A missing body ends the callback without storing or navigating.
                    string ?: return

                    // The body counts as a product list only if it starts with "[" and contains
                    // "ProductName". Any other body is only logged, and the main screen still
                    // opens with whatever was stored before.
                    if (string.startsWith("[") && string.contains("ProductName")) {
                        ZLY.Log(TAG, "head: ${response.headers()}")
                        // The new UpdateTime is saved only for bodies that pass the shape check,
                        // so the next request repeats the old value after a rejected body.
                        response.header("UpdateTime")
                            ?.let {
                                SharedPreferencesManger.putString(MyContent.PRODUCT_UPDATE_TIME, it)
                            }

                        val asJsonArray = JsonParser.parseString(string).asJsonArray
                        for (jsonElement in asJsonArray) {

                            if (jsonElement == null) {
                                continue
                            }

                            val productBean: ProductBean =
                                Gson().fromJson(jsonElement, ProductBean::class.java)

                            // Keeps a product only when productAppName matches the fixed name
                            // ignoring case and isPublish is true.
                            if (productBean.productAppName.equals("漫舞", true) && productBean.isPublish) {
                                list.add(productBean)
                            }

                        }

                        // When no product passes the filter, the stored list is kept and the main
                        // screen still opens.
                        if (list.size != 0) {
                            SharedPreferencesManger.putList("product", list)
                        }
                    } else {
                        ZLY.Log(TAG, "onResponse: $string")
                    }
                    // Reached from both branches of the shape check, so navigation does not depend
                    // on the body being a product list.
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                } catch (e: Exception) {
                    // A body that cannot be read or parsed counts as a failed request.
                    onFailure(call, IOException(e))
                }
            }
        })
    }

    /**
     * Follows the same request, fallback and filtering steps as getProduct but never navigates; it
     * only refreshes the "series" entry, which may finish before or after the product request.
     */
    private fun getSeries() {
        val list = ArrayList<Series>()
        val seriesUrl = URLConstants.SERIES_URL
        val client = OkHttpClient()
        val call = client.newCall(
            Request.Builder().url(seriesUrl)
                .header(
                    "UpdateTime",
                    SharedPreferencesManger.getString(MyContent.SERIES_UPDATE_TIME, "0")
                )
                .get().build()
        )
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                ZLY.Log(TAG, "产品列表访问失败：" + e.message)
                // Fallback reads the bundled series.json and keeps every non-null element.
                val asJsonArray = JsonParser.parseString(
                    ZLY.getJson(App.context, "series.json")
                ).asJsonArray
                for (jsonElement in asJsonArray) {

                    if (jsonElement == null) {
                        continue
                    }

                    val series = Gson().fromJson(jsonElement, Series::class.java) ?: continue

                    list.add(series)
                }

                if (list.size == 0) {
                    return
                }
                SharedPreferencesManger.putList("series", list)

            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val string = response.body()?.string()

                    string ?: return

                    // Accepted as a series list only if the body starts with "[" and contains
                    // "series_id"; otherwise it is logged and nothing is stored.
                    if (string.startsWith("[") && string.contains("series_id")) {
                        ZLY.Log(TAG, "head: ${response.headers()}")
                        response.header("UpdateTime")
                            ?.let {
                                SharedPreferencesManger.putString(MyContent.SERIES_UPDATE_TIME, it)
                            }

                        val asJsonArray = JsonParser.parseString(string).asJsonArray

                        ZLY.Log(TAG, "series: $asJsonArray")
                        for (jsonElement in asJsonArray) {

                            if (jsonElement == null) {
                                continue
                            }

                            val series: Series = Gson().fromJson(jsonElement, Series::class.java)

                            // Only series whose support_app equals 8 are kept.
                            if (series.support_app == 8) {
                                list.add(series)
                            }
                        }

                        // If no series passes the filter, the previously stored "series" list is
                        // left unchanged.
                        if (list.size == 0) {
                            return
                        }
                        SharedPreferencesManger.putList("series", list)
                    } else {
                        ZLY.Log(TAG, "onResponse: $string")
                    }
                } catch (e: Exception) {
                }
            }
        })
    }
}
