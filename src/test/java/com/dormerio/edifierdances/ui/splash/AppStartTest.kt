/*
 * Drives the app from launch through the consent screen to the main screen against the shared
 * server host, checking what ends up in SharedPreferencesManger: the consent flag, the product and
 * series lists and the product update time. Each test launches through phone, then taps views by
 * id or waits with runUntil for MainActivity. Tests that should skip consent call consented()
 * before launch(). The server object comes from StandInServer.get() in every test, so the @After
 * puts its catalogue back after tests that edit it.
 */
package com.dormerio.edifierdances.ui.splash

import android.view.ViewGroup
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.Catalogue
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.pojo.Series
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.fragment.device.DeviceNewFragment
import com.dormerio.edifierdances.ui.fragment.mein.MeinFragment
import com.dormerio.edifierdances.ui.fragment.web.WebFragment
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.ui.shop.ShopActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as a user goes: splash, consent, the lists from the server, the main screen's tabs. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val phone = Phone()

    @Before
    fun server() {
        StandInServer.get().start()
    }

    @After
    fun close() {
        phone.close()
        EventBus.getDefault().removeAllStickyEvents()
        // The catalogue is reached through start() again, so restore() also runs after
        // withTheServerDownTheBundledListsAreUsed has stopped the server; without it a test's
        // setProductField edits would reach the next test.
        StandInServer.get().start().catalogue.restore()
    }

    /**
     * This flag is the stored consent: agreeing sets it (checked in the first test), exiting
     * leaves it false.
     */
    private fun consented() = SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)

    @Test
    fun agreeingStoresTheConsentAndTheServersListsThenOpensTheMainScreen() {
        // With the server's model differing from the bundled one, a stored "M2b" can only have
        // come from the server's list.
        StandInServer.get().catalogue.setProductField("M2", "ProductModel", "M2b") // not as bundled
        phone.launch()
        phone.tap(R.id.agreeBt)
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        assertTrue(SharedPreferencesManger.getBoolean("first_per_apply_state_new", false))
        assertEquals(listOf("M1", "M2b"), SharedPreferencesManger.getList<ProductBean>("product")!!.map { it.productModel })
        assertEquals(listOf(1, 2), SharedPreferencesManger.getList<Series>("series")!!.map { it.series_id })
        // The stored update time equals the catalogue's here, while with the server down it stays
        // "".
        assertEquals(Catalogue.UPDATE_TIME, SharedPreferencesManger.getString(MyContent.PRODUCT_UPDATE_TIME))
    }

    @Test
    fun theConsentLinksOpenTheirPages() {
        phone.launch()
        phone.tap(R.id.servicesAgreementTv)
        assertEquals(MyContent.SERVICES_AGREEMENT_URL, (phone.top() as CompanyWebActivity).intent.getStringExtra(MyContent.URL_TAG))
        // The web page is closed and the app run so the consent screen is on top again before the
        // second link is tapped.
        phone.top()!!.finish()
        phone.run(100)
        phone.tap(R.id.privacyPolicyTv)
        assertEquals(MyContent.PRIVACY_POLICY_URL, (phone.top() as CompanyWebActivity).intent.getStringExtra(MyContent.URL_TAG))
    }

    @Test
    fun exitEndsTheApp() {
        phone.launch()
        val exits = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        // Catches System.exit: checkExit records the status and throws, so the test process keeps
        // running; checkPermission allows everything, so the later setSecurityManager(previous)
        // and other checks still pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission?) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit")
            }
        })
        try {
            phone.tap(R.id.exitBt)
        } catch (e: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        // The app asked to exit once, with status 0, and no consent was stored.
        assertEquals(listOf(0), exits)
        assertTrue(!SharedPreferencesManger.getBoolean("first_per_apply_state_new", false))
    }

    @Test
    fun laterRunsSkipTheConsent() {
        consented()
        phone.launch()
        // On later runs the first screen has no agree button.
        assertNull(phone.top()!!.window.decorView.findViewById(R.id.agreeBt))
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
    }

    @Test
    fun aProductListWithNothingForTheAppOrThatDoesNotParseStillOpensTheMainScreen() {
        consented()
        // With both products unpublished the server's list has nothing for the app, yet
        // MainActivity still opens.
        StandInServer.get().catalogue.setProductField("M1", "IsPublish", false)
        StandInServer.get().catalogue.setProductField("M2", "IsPublish", false)
        phone.launch()
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))

        phone.close()
        SharedPreferencesManger.putString(MyContent.PRODUCT_UPDATE_TIME, "")
        // "one" in Series makes the server's product list fail to parse on this second launch.
        StandInServer.get().catalogue.setProductField("M1", "Series", "one")
        phone.launch()
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        // After both failures the stored names are still M1 and M2, as in the server-down test.
        assertEquals(listOf("M1", "M2"), SharedPreferencesManger.getList<ProductBean>("product")!!.map { it.name })
    }

    @Test
    fun withTheServerDownTheBundledListsAreUsed() {
        StandInServer.get().stop()
        consented()
        phone.launch()
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        assertEquals(listOf("M1", "M2"), SharedPreferencesManger.getList<ProductBean>("product")!!.map { it.name })
        assertEquals(listOf(1, 2), SharedPreferencesManger.getList<Series>("series")!!.map { it.series_id })
        assertEquals("", SharedPreferencesManger.getString(MyContent.PRODUCT_UPDATE_TIME))
    }

    @Test
    fun theBottomBarShowsEachTabAndTheStoreOpensOnItsOwn() {
        consented()
        phone.launch()
        val main = phone.runUntil(MainActivity::class.java, 5000)!!
        // Gives the first tab time to show before anything is checked.
        phone.run(500)
        // Classes of the visible fragments, in fragment-manager order, so each check can expect a
        // single tab.
        fun shown() = main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass }
        // The second child of the navigation bar holds the four tab views.
        val tabs = main.findViewById<ViewGroup>(R.id.navigationBar)!!.getChildAt(1) as ViewGroup
        assertEquals(4, tabs.childCount)
        assertEquals(listOf(DeviceNewFragment::class.java), shown())

        // The second tab opens ShopActivity instead of swapping a fragment; after it finishes, the
        // device tab is still the one shown.
        tabs.getChildAt(1).performClick()
        phone.run(200)
        assertTrue(phone.top() is ShopActivity)
        phone.top()!!.finish()
        phone.run(200)
        assertEquals(listOf(DeviceNewFragment::class.java), shown())

        tabs.getChildAt(2).performClick()
        phone.run(100)
        assertEquals(listOf(WebFragment::class.java), shown())
        tabs.getChildAt(3).performClick()
        phone.run(100)
        assertEquals(listOf(MeinFragment::class.java), shown())
    }
}
