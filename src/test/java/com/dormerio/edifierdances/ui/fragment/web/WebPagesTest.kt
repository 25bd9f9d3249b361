/*
 * Drives the app's two web pages, the find tab's WebFragment and ShopActivity, through a Phone
 * under Robolectric. It checks which URL each web view loads, which cache mode it picks when the
 * network is up or down, how Back walks the history and how links and file requests are handed on.
 * Each test reaches MainActivity through main(), then runs the shared helpers online, pull,
 * backSkipsThePayPage, links and chooseFile against the web view that web() digs out. The
 * HistoryWebView shadow is registered for the whole class, so any Back step that asks about
 * multi-step jumps is answered from the recorded history.
 */
package com.dormerio.edifierdances.ui.fragment.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.ui.shop.ShopActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.net.URLConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.Locale

/** The find tab and the store, opened from the start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebPagesTest.HistoryWebView::class])
class WebPagesTest {
    /** Robolectric's web view keeps a history but cannot tell whether a jump of several steps fits it. */
    @Implements(WebView::class)
    class HistoryWebView : ShadowWebView() {
        /**
         * Answers from the recorded history: a jump fits only if the current index plus steps lies
         * in 0 until size. Example: with four entries and index 3, steps -3 gives 0, which is
         * allowed, while steps -4 gives -1, which is refused.
         */
        @Implementation
        protected fun canGoBackOrForward(steps: Int) = copyBackForwardList().let { it.currentIndex + steps in 0 until it.size }
    }

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own Phone,
     * and close() shuts it down afterwards.
     */
    private val phone = Phone()
    /**
     * Captured when the instance is built so that close() can restore the default locale, which
     * the store test overwrites with CHINA and then US.
     */
    private val locale = Locale.getDefault()

    @Before
    fun start() {
        // StandInServer.get() hands back one shared server, so it is started before every test
        // rather than once per class.
        StandInServer.get().start()
        // The preference is written before any launch, so the app reads it as already true on
        // start; main() then expects MainActivity within 5000 ms.
        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
    }

    @After
    fun close() {
        // Each step undoes one change a test may make. App.isLogin is set on App itself rather
        // than on the activity, so without this reset a login would carry over into the next test.
        phone.close()
        Locale.setDefault(locale)
        App.isLogin = false
    }

    private fun main(): MainActivity {
        // runUntil yields null if MainActivity is not on top within 5000 ms, and !! turns that
        // into a failure. The extra 300 ms lets the first screen settle before any tab is tapped.
        phone.launch()
        return phone.runUntil(MainActivity::class.java, 5000)!!.also { phone.run(300) }
    }

    /** The platform web view inside the page's web view. */
    private fun web(root: View) = (root.findViewById<ViewGroup>(R.id.shop_wv))!!.getChildAt(0) as WebView

    /**
     * Replaces what the shadow ConnectivityManager reports. Wifi is connected or disconnected
     * according to the on flag, and mobile is removed, so only the flag decides whether the phone
     * looks online.
     */
    private fun online(on: Boolean) {
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val (detailed, state) = if (on) NetworkInfo.DetailedState.CONNECTED to NetworkInfo.State.CONNECTED
        else NetworkInfo.DetailedState.DISCONNECTED to NetworkInfo.State.DISCONNECTED
        // The arguments to newInstance are detailed state, network type, subtype 0, available =
        // true and state.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
        // Null clears the mobile entry, so a mobile network left over from an earlier call cannot
        // make the phone look online.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
    }

    /** A pull down the page and let go, as a finger does. */
    private fun pull(root: View) {
        val layout = root.findViewById<View>(R.id.refreshView)
        val t = SystemClock.uptimeMillis()
        // The gesture is down at y 0, a 40 px move to start the drag, a long move to 600, and up
        // at 600, all at x 100 with one timestamp. The 50 ms afterwards lets the refresh layout
        // act on it.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f))
            layout!!.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        phone.run(50)
    }

    /** A weixin:// link goes to the system (the other app); any other link the web view loads itself. */
    private fun links(web: WebView) {
        // Calls the client's shouldOverrideUrlLoading directly with a main-frame GET. A true
        // result means the client handled the URL itself; false means the web view should load it.
        fun link(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(link("weixin://dl/business"))
        phone.run(50)
        // phone.outside records the intents that leave the app, so the last one must carry exactly
        // the weixin URI.
        assertEquals(Uri.parse("weixin://dl/business"), phone.outside.last().data)
        // a phone without the app that takes the link says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        try {
            assertTrue(link("weixin://dl/business"))
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        }
        phone.run(50)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_installed), ShadowToast.getTextOfLatestToast())
        // Both callers leave the page offline in LOAD_CACHE_ONLY before this helper runs. This
        // line checks that an ordinary https link returns false, and the next line that the mode
        // is back to LOAD_DEFAULT.
        assertEquals(false, link("https://c.example/"))
        assertEquals(WebSettings.LOAD_DEFAULT, web.settings.cacheMode)
    }

    /** The page asks for a file; the chooser answers with one; returns what the page received. */
    private fun chooseFile(activity: Activity, web: WebView): List<Uri>? {
        // The list starts empty rather than null, so a callback given null returns null, while a
        // callback that never ran returns the empty list.
        var got: List<Uri>? = listOf()
        // The callback turns the URI array into a list. onShowFileChooser must return true to
        // claim the request.
        val asked = shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { got = it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        })
        assertTrue(asked)
        phone.run(50)
        val chooser = phone.outside.last()
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        // The chooser intent is the last one that left the app. receiveResult hands the picked
        // content URI back to the given activity as RESULT_OK, and that activity must pass it on
        // to the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://pics/1")))
        phone.run(50)
        return got
    }

    /** History A, B, pay page, C with C shown: back lands on A; with A, B2, pay page shown, too. */
    private fun backSkipsThePayPage(web: WebView, back: () -> Unit) {
        for (u in listOf("https://a.example/", "https://b.example/", "https://wx.tenpay.com/pay", "https://c.example/"))
            shadowOf(web).pushEntryToHistory(u)
        // The history is a, b, pay, c with c current at index 3. Landing on a means a jump of -3,
        // which HistoryWebView allows because 3 - 3 = 0.
        back()
        assertEquals("https://a.example/", web.copyBackForwardList().currentItem!!.originalUrl)
        shadowOf(web).pushEntryToHistory("https://b2.example/")
        shadowOf(web).pushEntryToHistory("https://wx.tenpay.com/pay2")
        back()
        assertEquals("https://a.example/", web.copyBackForwardList().currentItem!!.originalUrl)
    }

    @Test
    fun theFindTabLoadsItsPageRefreshesGoesBackHandsOnLinksAndFiles() {
        val main = main()
        phone.tab(2)
        // The tab's page is the visible WebFragment among MainActivity's fragments. first throws
        // if none is visible, and requireView throws if it has no view yet.
        val root = main.supportFragmentManager.fragments.first { it.isVisible && it is WebFragment }.requireView()
        val web = web(root)
        // Before any refresh, the page has loaded FIND_URL with LOAD_CACHE_ELSE_NETWORK.
        assertEquals(URLConstants.FIND_URL, shadowOf(web).lastLoadedUrl)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)

        online(true)
        pull(root)
        // Online, one pull makes exactly one reload and switches to LOAD_DEFAULT. The pair checks
        // both values in one assertion.
        assertEquals(1 to WebSettings.LOAD_DEFAULT, shadowOf(web).reloadInvocations to web.settings.cacheMode)
        // The shadow web view loads nothing, so the finish callback is invoked by hand before the
        // next pull.
        shadowOf(web).webViewClient.onPageFinished(web, URLConstants.FIND_URL) // ends the spinner
        online(false)
        pull(root)
        // Offline, the second pull makes the second reload and switches to LOAD_CACHE_ONLY.
        assertEquals(2 to WebSettings.LOAD_CACHE_ONLY, shadowOf(web).reloadInvocations to web.settings.cacheMode)

        backSkipsThePayPage(web) { root.findViewById<View>(R.id.backBt)!!.performClick() }

        links(web)

        assertEquals(listOf(Uri.parse("content://pics/1")), chooseFile(main, web))
    }

    @Test
    fun theStoreOpensByLoginAndLocaleAndHasBackCloseLinksAndFiles() {
        // T1 is saved before launch and shows up as apptoken in the logged-in store URL below.
        SharedPreferencesManger.putString("token", "T1")
        // With CHINA as the default locale and the user logged out, the store opens the plain http
        // address.
        Locale.setDefault(Locale.CHINA)
        val main = main()
        phone.tab(1)
        // Tab 1 starts ShopActivity in front of MainActivity, so the web view is taken from the
        // top activity's decor view.
        assertEquals("http://m.store.example", shadowOf(web((phone.top() as ShopActivity).window.decorView)).lastLoadedUrl)
        // closeBt leaves the store, so the next tab 1 tap opens a new store with the locale
        // switched to US.
        phone.tap(R.id.closeBt)
        Locale.setDefault(Locale.US)
        phone.tab(1)
        assertEquals("https://mall.store.example/?utm_source=APP&utm_medium=APP&utm_campaign=APP",
            shadowOf(web(phone.top()!!.window.decorView)).lastLoadedUrl)
        phone.tap(R.id.closeBt)
        // Logged in, with US still the locale, the store loads the wap home page carrying T1 as
        // apptoken.
        App.isLogin = true
        phone.tab(1)
        val shop = phone.top() as ShopActivity
        val web = web(shop.window.decorView)
        assertEquals("https://m.store.example/wap/index.html#/home?apptoken=T1", shadowOf(web).lastLoadedUrl)

        online(false)
        pull(shop.window.decorView)
        // This is the first reload in this web view, made offline, so the count is 1 and the mode
        // is LOAD_CACHE_ONLY.
        assertEquals(1 to WebSettings.LOAD_CACHE_ONLY, shadowOf(web).reloadInvocations to web.settings.cacheMode)
        backSkipsThePayPage(web) { phone.tap(R.id.backBt) }
        links(web)
        assertEquals(listOf(Uri.parse("content://pics/1")), chooseFile(shop, web))

        // The shared checks left a as the current item. Pushing e gives one page to go back to
        // before the hardware Back.
        shadowOf(web).pushEntryToHistory("https://e.example/")
        shop.onBackPressed() // the hardware Back goes one page back while there is one
        assertEquals("https://a.example/", web.copyBackForwardList().currentItem!!.originalUrl)
        assertTrue(phone.top() === shop)
        phone.tap(R.id.backBt) // at the first page Back closes the store
        // Closing the store returns to the same MainActivity instance, which === checks by
        // identity.
        assertTrue(phone.top() === main)
    }
}
