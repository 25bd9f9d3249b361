/*
 * Tests the screens reached from the mine tab: the about screen with its web pages and update
 * check, the Q&A list, and the supported speakers list. start() starts the server and sets the
 * first-run flag so that launch reaches MainActivity. close() restores the default locale and sets
 * the server's app version back to 1.0.1, because every test shares both. page() is the common
 * path for each web page: it taps the button, checks the loaded URL and title, and returns the
 * activity so the caller can press back.
 */
package com.dormerio.edifierdances.ui.fragment.mein

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.ui.about.AboutAsActivity
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.ui.qa.QaActivity
import com.dormerio.edifierdances.ui.supportdevice.SupportDeviceActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The mine tab's screens: about (with its pages and the update check), Q&A and the supported speakers. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    private val phone = Phone()
    /**
     * The locale is saved before any test changes it, so close() can restore it.
     */
    private val locale = Locale.getDefault()

    @Before
    fun start() {
        StandInServer.get().start()
        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
    }

    @After
    fun close() {
        phone.close()
        Locale.setDefault(locale)
        StandInServer.get().catalogue.setAppVersion("1.0.1")
    }

    private fun mineTab(): MainActivity {
        phone.launch()
        val main = phone.runUntil(MainActivity::class.java, 5000)!!
        phone.run(300)
        phone.tab(3)
        return main
    }

    /**
     * Reads only rows attached as children, so indices are positions on screen and rows off screen
     * are left out.
     */
    private fun texts(list: RecyclerView, id: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id)!! }

    /** Opens a page from the about screen and checks its URL and title, then closes it with its back view. */
    private fun page(button: Int, url: String, title: Int): CompanyWebActivity {
        phone.tap(button)
        // The cast fails the test if the tap opened some other screen.
        val page = phone.top() as CompanyWebActivity
        val web = page.findViewById<WebView>(R.id.webView)!!
        // lastLoadedUrl on the WebView shadow is the URL the page asked to load.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertEquals(page.getString(title), page.findViewById<TextView>(R.id.titleTv)!!.text.toString())
        return page
    }

    @Test
    fun aboutShowsTheVersionItsPagesAndChecksForAnUpdate() {
        mineTab()
        phone.tap(R.id.aboutAsBt)
        val about = phone.top() as AboutAsActivity
        // The installed version is expected to be 1.0.0, formatted through version__.
        assertEquals(about.getString(R.string.version__, "1.0.0"), about.findViewById<TextView>(R.id.appVersionTv)!!.text.toString())

        // The page picks its URL from the locale when it opens: China gives COMPANY_URL, and the
        // US locale below gives COMPANY_URL_EN.
        Locale.setDefault(Locale.CHINA)
        val company = page(R.id.companyIntroductionBt, MyContent.COMPANY_URL, R.string.company_introduction)
        val web = company.findViewById<WebView>(R.id.webView)!!
        val bar = company.findViewById<ProgressBar>(R.id.progressBar)!!
        // The shadow's clients are called by hand. Progress 40 shows the bar at 40, and
        // onPageFinished hides it.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE to 40, bar.visibility to bar.progress)
        shadowOf(web).webViewClient.onPageFinished(web, MyContent.COMPANY_URL)
        assertEquals(View.GONE, bar.visibility)
        company.onBackPressed()
        phone.run(50)
        Locale.setDefault(Locale.US)
        page(R.id.companyIntroductionBt, MyContent.COMPANY_URL_EN, R.string.company_introduction).onBackPressed()
        phone.run(50)
        page(R.id.servicesAgreement, MyContent.SERVICES_AGREEMENT_URL, R.string.services_agreement).onBackPressed()
        phone.run(50)
        page(R.id.privacyPolicy, MyContent.PRIVACY_POLICY_URL, R.string.privacy_policy).onBackPressed()
        phone.run(50)
        // Back closed every page, so the same about activity is on top again.
        assertTrue(phone.top() === about)

        // A server version equal to the installed 1.0.0 must give the no-update toast and no
        // outside VIEW intent.
        StandInServer.get().catalogue.setAppVersion("1.0.0")
        phone.tap(R.id.checkVersion)
        phone.run(1500)
        assertEquals(about.getString(R.string.app_no_new_version), ShadowToast.getTextOfLatestToast())
        assertTrue(phone.outside.none { it.action == Intent.ACTION_VIEW })

        // With 1.1.0 on the server, the check sends a VIEW intent outside the app for the download
        // page.
        StandInServer.get().catalogue.setAppVersion("1.1.0")
        phone.tap(R.id.checkVersion)
        phone.run(1500)
        val view = phone.outside.last { it.action == Intent.ACTION_VIEW }
        assertEquals(Uri.parse("https://www.vendor.example/download.html"), view.data)
    }

    @Test
    fun qaOpensOneAnswerAtATime() {
        mineTab()
        phone.tap(R.id.qaBt)
        val qa = phone.top() as QaActivity
        val list = qa.findViewById<RecyclerView>(R.id.qaRecyclerView)!!
        val q = qa.resources.getStringArray(R.array.q)
        // The row count equals the questions array, and the titles are numbered from 1, so row 0
        // reads "1、" plus the first question.
        assertEquals(q.size, list.adapter!!.itemCount)
        assertEquals("1、" + q[0], texts(list, R.id.qaTitTv)[0].text.toString())
        // Lists the indices of rows whose answer view is visible.
        fun open() = texts(list, R.id.aTextView).indices.filter { texts(list, R.id.aTextView)[it].visibility == View.VISIBLE }
        fun tapRow(i: Int) {
            list.getChildAt(i).findViewById<View>(R.id.qaTitLayout)!!.performClick()
            phone.run(100)
        }
        assertEquals(listOf<Int>(), open())
        tapRow(0)
        assertEquals(listOf(0), open())
        // Opening row 1 closes row 0, and tapping row 1 again closes it, so at most one answer is
        // open.
        tapRow(1)
        assertEquals(listOf(1), open())
        tapRow(1)
        assertEquals(listOf<Int>(), open())
    }

    @Test
    fun supportedSpeakersComeFromTheStoredListOrTheBundledOne() {
        mineTab()
        val stored = SharedPreferencesManger.getList<ProductBean>("product")!!
        // Dropping the first stored product leaves only M2, which shows that the screen reads the
        // stored list.
        SharedPreferencesManger.putList("product", stored.drop(1))
        phone.tap(R.id.supportDeviceBt)
        val list = (phone.top() as SupportDeviceActivity).findViewById<RecyclerView>(R.id.supportRecyclerView)!!
        assertEquals(listOf("M2"), texts(list, R.id.productItemName).map { it.text.toString() })
        // the row shows the server's picture of M2 (solid 2E8B57), not the placeholder
        val img = list.getChildAt(0).findViewById<ImageView>(R.id.productItemImg)!!
        fun centre() = (img.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }
        // Polls up to 50 times, 100 ms apart, while the image loads. centre() is null until the
        // drawable is a bitmap.
        for (i in 1..50) if (centre() != 0xFF2E8B57.toInt()) phone.run(100)
        assertEquals(0xFF2E8B57.toInt(), centre())
        phone.top()!!.onBackPressed()
        phone.run(50)

        // An empty stored list makes the screen use its bundled list, M1 then M2.
        SharedPreferencesManger.putList("product", listOf<ProductBean>())
        phone.tap(R.id.supportDeviceBt)
        val bundled = (phone.top() as SupportDeviceActivity).findViewById<RecyclerView>(R.id.supportRecyclerView)!!
        assertEquals(listOf("M1", "M2"), texts(bundled, R.id.productItemName).map { it.text.toString() })
    }
}
