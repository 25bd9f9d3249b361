/*
 * Checks SettingActivity opened from the device screen that DeviceScreen builds, against the
 * speaker that speaker() exposes. settings() opens the screen and runs 1500 ms of phone time
 * before any check. rename() and confirm() wrap the dialogs that guard renaming, factory reset,
 * re-pairing and disconnecting. Afterwards the tests read the speaker's state and the saved EQ
 * lists.
 */
package com.dormerio.edifierdances.ui.setting

import android.view.View
import android.widget.EditText
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.fragment.deviceoperation.DeviceScreen
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Settings, opened from the device screen: details, rename, manual, update, reset, re-pair, disconnect. */
class SettingActivityTest : DeviceScreen() {

    private fun settings() {
        open()
        phone.tap(R.id.settingBt)
        phone.run(1500)
    }

    private fun rename(name: String) {
        phone.tap(R.id.name_edit)
        phone.top()!!.findViewById<EditText>(R.id.newNameEt)!!.setText(name)
        phone.tap(R.id.comfirm_btn)
        phone.run(300)
    }

    private fun confirm(id: Int) {
        phone.tap(id)
        phone.tap(R.id.confirm_btn)
    }

    @Test
    fun showsTheSpeakerRenamesItAndOpensManualAndUpdate() {
        settings()
        // The address and version texts are the format strings filled with the speaker's address
        // and 1.0.2, and the name is Speaker.
        assertEquals(listOf(string(R.string.bt_address_).format("5C:C6:E9:12:34:56"), "Speaker", string(R.string.firmware_version_).format("1.0.2")),
            listOf(R.id.btAddressTv, R.id.btNameTv, R.id.versionTv).map { text(it).text.toString() })
        assertEquals(View.VISIBLE, phone.top()!!.findViewById<View>(R.id.updateIconBt)!!.visibility)

        // A blank name is refused with no_empty_tip.
        rename(" ")
        assertEquals(string(R.string.no_empty_tip), ShadowToast.getTextOfLatestToast())
        // This seven-character name is refused with length_over. cancel_btn then closes the dialog
        // before the valid rename.
        rename("音箱音箱音箱1")
        assertEquals(string(R.string.length_over), ShadowToast.getTextOfLatestToast())
        phone.tap(R.id.cancel_btn)
        rename("Party")
        // A valid name reaches both the speaker and the screen. The tip dialog that follows is
        // dismissed with confirm_btn.
        assertEquals("Party", speaker().name)
        assertEquals("Party", text(R.id.btNameTv).text)
        assertEquals(string(R.string.modify_bt_name_tip), text(R.id.tipContent).text)
        phone.tap(R.id.confirm_btn)

        phone.tap(R.id.guideBt)
        assertEquals(manual, (phone.top() as CompanyWebActivity).intent.getStringExtra(MyContent.URL_TAG))
        phone.top()!!.finish()
        phone.run(100)
        phone.tap(R.id.updateIconBt)
        assertNotNull(phone.top()!!.findViewById<View>(R.id.updateBt))
    }

    @Test
    fun aLinkDroppedBeforeTheVersionRequestGoesOutEndsNoScreen() {
        open()
        phone.tap(R.id.settingBt) // the version request waits 300 ms
        // The link is dropped inside the 300 ms wait; 500 ms later SettingActivity must still be
        // open.
        speaker().dropLink()
        phone.run(500)
        assertTrue(phone.top() is SettingActivity)
    }

    @Test
    fun resetClearsTheEqListsAndDisconnectEndsTheLink() {
        // Nine non-zero music EQ values are saved first. Reset must leave music_eq and mic_eq as
        // nine zeros each.
        SharedPreferencesManger.putList("music_eq", List(9) { 3 })
        settings()
        confirm(R.id.resetBt)
        assertEquals(1, speaker().factoryResets)
        assertEquals(List(9) { 0 }, SharedPreferencesManger.getList<Int>("music_eq"))
        assertEquals(List(9) { 0 }, SharedPreferencesManger.getList<Int>("mic_eq"))

        // Disconnecting unlinks the speaker at once, and 3000 ms later MainActivity is on top.
        confirm(R.id.disConnectBt)
        assertFalse(speaker().isLinked())
        phone.run(3000)
        assertTrue(phone.top() is MainActivity)
    }

    @Test
    fun repairClearsThePairingAndAShortManualLinkIsRefused() {
        // A manual link of none makes guideBt show manual_null and stay in SettingActivity.
        StandInServer.get().catalogue.setProductField("M1", "ProductManualLink", "none")
        settings()
        phone.tap(R.id.guideBt)
        assertEquals(string(R.string.manual_null), ShadowToast.getTextOfLatestToast())
        assertTrue(phone.top() is SettingActivity)
        // Re-pairing clears the speaker's pairing, and 3000 ms later MainActivity is on top.
        confirm(R.id.repairBt)
        assertTrue(speaker().pairingCleared)
        phone.run(3000)
        assertTrue(phone.top() is MainActivity)
    }
}
