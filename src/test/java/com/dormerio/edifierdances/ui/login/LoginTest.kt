/*
 * Runs the login, register, password reset and third-party login screens end to end on a Phone.
 * StandInServer's accounts record answers the app's requests and is inspected afterwards. Because
 * accounts belongs to one shared server, clean() empties its users, tokens and busy lists and
 * clears App.isLogin before every test. Every test enters through loginScreen(), fills fields with
 * type(), taps with phone.tap or performClick, and waits with until() or phone.runUntil. It then
 * checks the saved preferences, toasts, view texts and the server's records. smsCode() and bind()
 * chain the picture-code and SMS-code steps that registering, resetting and binding share.
 */
package com.dormerio.edifierdances.ui.login

import android.content.pm.PackageInfo
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.view.ProgressGifDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account screens from the mine tab: login, register, reset, QQ and WeChat, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val phone = Phone()
    /**
     * start() hands back an object whose accounts field is kept here. That object is shared across
     * tests, which is why clean() empties it.
     */
    private val server = StandInServer.get().start().accounts
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clean() {
        server.users.clear()
        server.tokens.clear()
        // Clearing busy undoes the busy test, which adds getPicCode to this list.
        server.busy.clear()
        // App.isLogin lives on App, not on any activity, so it would otherwise carry a login into
        // the next test.
        App.isLogin = false
    }

    @After
    fun close() = phone.close()

    /** Launches the app and taps the mine tab's header button, which opens LoginAc when logged out. */
    private fun loginScreen(): LoginAc {
        // Written before launch, so the app starts with this preference already true and reaches
        // MainActivity in time.
        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
        phone.launch()
        phone.runUntil(MainActivity::class.java, 5000)!!
        phone.tab(3)
        phone.run(500)
        // While logged out, the logout id is the mine tab's header button. The cast throws if any
        // other activity ends up on top, which fails the test at this point.
        phone.tap(R.id.logout)
        return phone.top() as LoginAc
    }

    /**
     * Looks the view up in whichever activity is on top at call time, so the helpers keep working
     * after the screen changes. !! fails the test if the id is not in that screen.
     */
    private fun <T : View> view(id: Int): T = phone.top()!!.window.decorView.findViewById<T>(id)!!
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun str(id: Int) = app.getString(id)

    /**
     * Advances the phone in 50 ms steps until done holds or ms of wall-clock time pass. It then
     * asserts done, so a timeout fails the test instead of letting it run on.
     */
    private fun until(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) phone.run(50)
        assertTrue(done())
    }

    /** Taps the get-code button, answers the picture code, and returns the SMS code the server sent. */
    private fun smsCode(mob: String): String {
        phone.tap(R.id.get_vercode_tv)
        // The picture-code field exists only once the dialog opened by the get-code tap is shown,
        // so the helper waits for it before typing.
        until { phone.top()!!.window.decorView.findViewById<View>(R.id.input_pic_vercode_et) != null }
        // The answer is read back from server.lastPicCode, so the test never has to read the
        // picture itself.
        type(R.id.input_pic_vercode_et, server.lastPicCode)
        phone.tap(R.id.comfirm_btn)
        // The SMS code is kept per number, so the helper waits for this number's code after
        // confirming the picture code.
        until { server.lastSmsCode(mob) != null }
        return server.lastSmsCode(mob)
    }

    @Test
    fun passwordLoginSavesTheSessionAndTheMineTabShowsTheUser() {
        // The nickname and avatar URL given here come back below as the name and via preferences
        // and as the mine tab's userName.
        server.addUser("13800000001", "Abc123", "Ann", "https://avatar.example/ann")
        loginScreen()
        // Clicking authorize_llyt first is required: without it the login tap stops at the
        // login_authorize_tip_below toast, as loginChecksShowTheirTipsAndSendNothing shows.
        view<View>(R.id.authorize_llyt).performClick()
        type(R.id.account_et, "13800000001")
        type(R.id.code_et, "Abc123")
        view<View>(R.id.login_btn).performClick()
        val waiting = ShadowDialog.getLatestDialog() as ProgressGifDialog // shown while the request runs
        assertTrue(waiting.isShowing)
        // Once MainActivity is back on top, the progress dialog must already be dismissed.
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        assertTrue(!waiting.isShowing)
        until { text(R.id.userName) == "Ann" }
        val token = SharedPreferencesManger.getString("token")
        // The saved token must be a key in server.tokens that maps to this phone, which ties it to
        // the token the server issued.
        assertEquals("13800000001", server.tokens[token]!!.phone)
        assertEquals("Ann", SharedPreferencesManger.getString("name"))
        assertEquals("https://avatar.example/ann", SharedPreferencesManger.getString("via"))
        assertTrue(App.isLogin)
        // Logged in, the header button reads account_settings; after logout it reads login_btn
        // again, as the QQ test waits for.
        assertEquals(str(R.string.account_settings), text(R.id.logout))
    }

    @Test
    fun smsCodeLoginGoesThroughThePictureCodeAndTheSmsCode() {
        // This user has a null password, so this test signs in only by SMS code.
        server.addUser("13800000002", null, "Bob", "")
        loginScreen()
        view<View>(R.id.authorize_llyt).performClick()
        // type_login_iv toggles between password and code login; the title confirms that code mode
        // is on.
        phone.tap(R.id.type_login_iv)
        assertEquals(str(R.string.vercode_login), text(R.id.loginTit))
        type(R.id.account_et, "13800000002")
        // The number must already be in account_et, because smsCode starts from the get-code
        // button.
        type(R.id.code_et, smsCode("13800000002"))
        phone.tap(R.id.login_btn)
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        assertEquals("13800000002", server.tokens[SharedPreferencesManger.getString("token")]!!.phone)
        assertEquals("Bob", SharedPreferencesManger.getString("name"))
    }

    @Test
    fun loginChecksShowTheirTipsAndSendNothing() {
        loginScreen()
        // No consent has been given yet, so the login tap only shows the agreement toast.
        phone.tap(R.id.login_btn)
        assertEquals(str(R.string.login_authorize_tip_below), ShadowToast.getTextOfLatestToast())
        view<View>(R.id.authorize_llyt).performClick()
        // An empty number, a ten-digit number and an eleven-digit number starting with 2 each give
        // error_phone in the account tip.
        for (bad in listOf("", "1380000000", "23800000000")) {
            type(R.id.account_et, bad)
            phone.tap(R.id.login_btn)
            assertEquals(str(R.string.error_phone), text(R.id.tv_acc_error_tip))
        }
        type(R.id.account_et, "13800000001")
        phone.tap(R.id.login_btn)
        // A valid number with an empty password gives psd_input_tip2 in the code tip.
        assertEquals(str(R.string.psd_input_tip2), text(R.id.tv_code_error_tip))
        phone.tap(R.id.type_login_iv)
        phone.tap(R.id.login_btn)
        // In code mode an empty code gives error_phone_message instead.
        assertEquals(str(R.string.error_phone_message), text(R.id.tv_code_error_tip))
        type(R.id.account_et, "138")
        phone.tap(R.id.get_vercode_tv)
        // Asking for a code with the invalid number 138 is refused with error_phone before
        // anything is sent.
        assertEquals(str(R.string.error_phone), text(R.id.tv_acc_error_tip))
        phone.run(300)
        // The extra 300 ms gives any stray request time to arrive. No picture code was issued and
        // no token made, so none of these checks reached the server.
        assertTrue(server.picCodes.isEmpty() && server.tokens.isEmpty())
    }

    @Test
    fun modesPagesAndPasswordVisibility() {
        loginScreen()
        val code = view<EditText>(R.id.code_et)
        // The code field starts masked, and hide_code_iv shows it in clear.
        assertTrue(code.transformationMethod is PasswordTransformationMethod)
        phone.tap(R.id.hide_code_iv)
        assertTrue(code.transformationMethod is HideReturnsTransformationMethod)
        phone.tap(R.id.type_login_iv)
        assertEquals(listOf(str(R.string.vercode_login), View.VISIBLE, View.GONE),
            listOf(text(R.id.loginTit), view<View>(R.id.get_vercode_tv).visibility, view<View>(R.id.hide_code_iv).visibility))
        phone.tap(R.id.type_login_iv)
        assertEquals(listOf(str(R.string.login_title), View.GONE, View.VISIBLE),
            listOf(text(R.id.loginTit), view<View>(R.id.get_vercode_tv).visibility, view<View>(R.id.hide_code_iv).visibility))
        // Switching to code mode and back re-masks the field, even though it was shown in clear
        // before the switch.
        assertTrue(code.transformationMethod is PasswordTransformationMethod)
        view<View>(R.id.authorize_llyt).performClick()
        phone.tap(R.id.msg_login_lilyt) // to the email view, then back to the phone view
        assertEquals(listOf(true, View.GONE), listOf(view<View>(R.id.login_email_iv).isSelected, view<View>(R.id.get_vercode_tv).visibility))
        phone.tap(R.id.msg_login_lilyt)
        assertEquals(listOf(false, View.VISIBLE, str(R.string.login_code_hint)),
            listOf(view<View>(R.id.login_email_iv).isSelected, view<View>(R.id.get_vercode_tv).visibility, code.hint.toString()))
        // Each link opens CompanyWebActivity with its URL under URL_TAG. Finishing that activity
        // must return to LoginAc.
        for ((id, url) in listOf(R.id.privacy_policy_tv to MyContent.PRIVACY_POLICY_URL, R.id.services_agreement_tv to MyContent.SERVICES_AGREEMENT_URL)) {
            phone.tap(id)
            assertEquals(url, (phone.top() as CompanyWebActivity).intent.getStringExtra(MyContent.URL_TAG))
            phone.top()!!.finish()
            phone.run(100)
        }
        assertTrue(phone.top() is LoginAc)
    }

    @Test
    fun anUnknownNumberIsOfferedRegistrationAndRegistersWithItsChecks() {
        loginScreen()
        view<View>(R.id.authorize_llyt).performClick()
        type(R.id.account_et, "13800000003")
        type(R.id.code_et, "Abc123")
        phone.tap(R.id.login_btn)
        // An unknown number with a password gets a dialog. Waiting for its ok button confirms the
        // dialog appeared before its content is read.
        until { phone.top()!!.window.decorView.findViewById<View>(R.id.ok) != null }
        assertEquals(str(R.string.need_register_tip), text(R.id.content))
        phone.tap(R.id.ok)
        // ok leads to the register screen, titled username_register.
        assertEquals(str(R.string.username_register), text(R.id.login_way_tv))
        type(R.id.phone_et, "13800000003")
        phone.tap(R.id.register_btn)
        // Registering without an SMS code gives error_phone_message in the code tip.
        assertEquals(str(R.string.error_phone_message), text(R.id.tv_code_error_tip))
        type(R.id.vercode_et, smsCode("13800000003"))
        // Each password in the list gets its own tip. An empty one gives error_register4, one with
        // a space gives error_3_pw, and both the lowercase abc123 and the three-character Ab1 give
        // error_pw.
        for ((pwd, tip) in listOf("" to R.string.error_register4, "Abc 123" to R.string.error_3_pw, "abc123" to R.string.error_pw, "Ab1" to R.string.error_pw)) {
            type(R.id.psd_et, pwd)
            phone.tap(R.id.register_btn)
            assertEquals(str(tip), text(R.id.tv_psd_error_tip))
        }
        type(R.id.psd_et, "Abc123")
        phone.tap(R.id.register_btn)
        // On success the app returns to LoginAc, and the server stores the password exactly as
        // typed.
        assertNotNull(phone.runUntil(LoginAc::class.java, 5000))
        assertEquals("Abc123", server.user("13800000003").password)
    }

    @Test
    fun aForgottenPasswordIsResetWithAnSmsCode() {
        server.addUser("13800000004", "Old123", "Dan", "")
        loginScreen()
        // forget_psd_tv opens the shared register screen titled login_forget.
        phone.tap(R.id.forget_psd_tv)
        assertEquals(str(R.string.login_forget), text(R.id.login_way_tv))
        type(R.id.phone_et, "13800000004")
        type(R.id.vercode_et, smsCode("13800000004"))
        type(R.id.psd_et, "New456")
        phone.tap(R.id.register_btn)
        // After the reset the app returns to LoginAc with set_success, and the server keeps the
        // new password in place of Old123.
        assertNotNull(phone.runUntil(LoginAc::class.java, 5000))
        assertEquals(str(R.string.set_success), ShadowToast.getTextOfLatestToast())
        assertEquals("New456", server.user("13800000004").password)
    }

    @Test
    fun aBusyPictureCodeServiceLeavesTheRegisterScreenUsable() {
        // Marking getPicCode busy before launch makes the server refuse the picture-code request.
        server.busy.add("getPicCode")
        loginScreen()
        phone.tap(R.id.register_tv)
        type(R.id.phone_et, "13800000009")
        phone.tap(R.id.get_vercode_tv)
        // The test waits until the get-code button is clickable again. It then checks that
        // RegisterAc is still on top and that no picture-code field was shown.
        until { view<View>(R.id.get_vercode_tv).isClickable }
        phone.run(300)
        assertTrue(phone.top() is RegisterAc)
        assertNull(phone.top()!!.window.decorView.findViewById(R.id.input_pic_vercode_et))
    }

    /**
     * Registers the package with the shadow PackageManager, so the app sees that client as
     * installed.
     */
    private fun installed(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /** In the bind screen a third-party login opens: binds the phone with its SMS code. */
    private fun bind(mob: String) {
        // A third-party login that needs a phone lands in RegisterAc titled bind_phone. The SMS
        // step then reuses smsCode.
        assertNotNull(phone.runUntil(RegisterAc::class.java, 5000))
        assertEquals(str(R.string.bind_phone), text(R.id.login_way_tv))
        type(R.id.phone_et, mob)
        type(R.id.vercode_et, smsCode(mob))
        phone.tap(R.id.register_btn)
    }

    @Test
    fun aNewQqUserBindsAPhoneAndIsLoggedIn() {
        // Installing this package is what lets the QQ login start.
        installed("com.tencent.mobileqq")
        loginScreen()
        view<View>(R.id.authorize_llyt).performClick()
        phone.tap(R.id.qq_login_lilyt)
        bind("13800000005")
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        val user = server.user("13800000005")
        // The saved id preference must equal the QQ link stored on the newly created user.
        assertEquals(SharedPreferencesManger.getString("id"), user.links["QQ"])
        assertEquals(user, server.tokens[SharedPreferencesManger.getString("token")])
        assertEquals(SharedPreferencesManger.getString("name"), user.nickname)
        assertTrue(App.isLogin)
        until { text(R.id.userName) == user.nickname }

        // logged out, the same QQ user comes back: the linked account logs straight in
        phone.tap(R.id.logout)
        // logoutTv and then confirm_btn log out. The header text returning to login_btn shows the
        // logout finished.
        phone.tap(R.id.logoutTv)
        phone.tap(R.id.confirm_btn)
        until { text(R.id.logout) == str(R.string.login_btn) }
        phone.tap(R.id.logout)
        view<View>(R.id.authorize_llyt).performClick()
        phone.tap(R.id.qq_login_lilyt)
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        assertEquals(user, server.tokens[SharedPreferencesManger.getString("token")])
        // The list still holds exactly one user, so the second QQ login made no new account.
        assertEquals(listOf(user), server.users)
        assertTrue(App.isLogin)
    }

    @Test
    fun weChatLinksToAnExistingAccountThenLogsStraightIn() {
        installed("com.tencent.mm")
        val user = server.addUser("13800000006", "Abc123", "Cat", "")
        loginScreen()
        view<View>(R.id.authorize_llyt).performClick()
        phone.tap(R.id.wechat_login_lilyt)
        bind("13800000006")
        // Binding a number that already has an account returns to LoginAc instead of logging in.
        // The account gets server.wechatOpenid under Weixin, and no user is added.
        assertNotNull(phone.runUntil(LoginAc::class.java, 5000))
        assertEquals(server.wechatOpenid, user.links["Weixin"])
        assertEquals(listOf(user), server.users)

        // The second WeChat tap logs straight in. The name comes from the account, and the avatar
        // comes from wechatHeadimgurl.
        phone.tap(R.id.wechat_login_lilyt)
        assertNotNull(phone.runUntil(MainActivity::class.java, 5000))
        assertEquals(user, server.tokens[SharedPreferencesManger.getString("token")])
        assertEquals("Cat", SharedPreferencesManger.getString("name"))
        assertEquals(server.wechatHeadimgurl, SharedPreferencesManger.getString("via"))
        assertTrue(App.isLogin)
    }
}
