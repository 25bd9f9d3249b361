/*
 * Tests the mine tab for a user whose token is stored on the phone and known to the accounts part
 * of the server. loggedIn() resets the shared server state to one user with token "t1" and writes
 * the matching preferences. Each test therefore starts logged in on the server but with
 * App.isLogin false, and only the tab's token check can set it. Tests open the tab through
 * mineTab(), reach log out and delete through accountPopup(), and wait on results with until().
 */
package com.dormerio.edifierdances.ui.fragment.mein

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.net.NetworkHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The mine tab of a logged-in user: the token check, log out and delete account against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeinFragmentTest {
    private val phone = Phone()
    /**
     * The server singleton outlives each test, while JUnit builds a new instance for every test.
     * addUser therefore adds a user each time, and loggedIn() trims the list back to this one.
     */
    private val server = StandInServer.get().start().accounts
    private val app get() = RuntimeEnvironment.getApplication()
    private val user = server.addUser("13900000001", "Abc123", "Eve", "")

    @Before
    fun loggedIn() {
        server.users.retainAll(listOf(user))
        server.tokens.clear()
        server.tokens["t1"] = user
        // isLogin starts false, so a later true can only come from the tab's token check.
        App.isLogin = false
        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
        SharedPreferencesManger.putString("token", "t1")
        SharedPreferencesManger.putString("name", "Eve")
        SharedPreferencesManger.putString("via", "https://avatar.example/eve")
    }

    @After
    fun close() = phone.close()

    /**
     * If the view is missing, toString on the null text returns the string "null".
     */
    private fun text(id: Int) = phone.top()!!.findViewById<TextView>(id)?.text.toString()

    /**
     * Polls in 50 ms steps for at most 5 s of wall-clock time. The final assert fails the test if
     * the condition never held.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) phone.run(50)
        assertTrue(done())
    }

    private fun mineTab() {
        phone.launch()
        phone.runUntil(MainActivity::class.java, 5000)!!
        phone.tab(3)
    }

    /** Opens the mine tab (its token check fills the header) and the account popup. */
    private fun accountPopup() {
        mineTab()
        // The header shows the name only after the server has answered the token check.
        until { text(R.id.userName) == "Eve" }
        assertTrue(App.isLogin)
        phone.tap(R.id.logout)
    }

    private fun assertLoggedOut() {
        // Waits on the token alone; the other keys and views are checked once it is cleared.
        until { SharedPreferencesManger.getString("token") == "" }
        assertEquals(listOf("", "", ""), listOf("token", "name", "via").map { SharedPreferencesManger.getString(it) })
        assertTrue(!App.isLogin)
        // Once logged out, the name is blank and the account button shows the login label.
        assertEquals(listOf("", app.getString(R.string.login_btn)), listOf(text(R.id.userName), text(R.id.logout)))
    }

    @Test
    fun logOutEndsTheSessionOnTheServerAndHere() {
        accountPopup()
        phone.tap(R.id.logoutTv)
        assertEquals(app.getString(R.string.logout_prompt), text(R.id.tipContent))
        phone.tap(R.id.confirm_btn)
        assertLoggedOut()
        // The server dropped the session's token but kept the user.
        assertTrue(server.tokens.isEmpty())
        assertEquals(listOf(user), server.users)
    }

    @Test
    fun deleteAccountRemovesTheUserOnTheServerAndLogsOut() {
        accountPopup()
        phone.tap(R.id.logoffTv)
        // In the delete prompt the cancel button carries the delete label, so tapping cancel is
        // what confirms the deletion.
        assertEquals(app.getString(R.string.logoff_bt), text(R.id.cancel_btn))
        phone.tap(R.id.cancel_btn)
        assertLoggedOut()
        assertTrue(server.users.isEmpty() && server.tokens.isEmpty())
    }

    @Test
    fun aTokenCheckAnsweredAfterTheScreenIsGoneChangesNothing() {
        mineTab()
        until { text(R.id.userName) == "Eve" }
        // Pausing and resuming starts a second check, and close() removes the screen before that
        // check is answered. After 1 s, isLogin must still hold the value from the first check.
        phone.stack.peek().pause().resume() // back on the tab: a new check starts
        phone.close()
        phone.run(1000)
        assertTrue(App.isLogin)
    }

    @Test
    fun aTokenTheServerNoLongerKnowsIsForgottenWhenTheTabOpens() {
        // With no tokens on the server, the check at launch must clear the stored token.
        server.tokens.clear()
        mineTab()
        until { SharedPreferencesManger.getString("token") == "" }
        assertEquals(app.getString(R.string.login_btn), text(R.id.logout))
    }

    @Test
    fun deletingWithoutNetworkSaysSoAndKeepsTheAccount() {
        accountPopup()
        // The helper keeps the first application it is given: hand it this one, offline.
        val helper = NetworkHelper.get()
        val context = NetworkHelper::class.java.getDeclaredField("context").apply { isAccessible = true }
        context.set(helper, app)
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // With neither Wi-Fi nor mobile network info, the connectivity check sees no network.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        try {
            phone.tap(R.id.logoffTv)
            phone.tap(R.id.cancel_btn)
            // The network-error toast appears, and neither the server user nor the stored token
            // changes.
            until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.text_network_exception) }
            assertEquals(listOf(user), server.users)
            assertEquals("t1", SharedPreferencesManger.getString("token"))
        } finally {
            // Sets the field back to null, so a later test can hand the helper its own
            // application.
            context.set(helper, null)
        }
    }
}
