/*
 * Presents the connected speaker's image, Bluetooth address, name and firmware version, and sends
 * device commands for renaming, disconnecting, re-pairing, resetting and firmware update. On start
 * it requests the name and, 300 ms later, the firmware version, then fills the views from the
 * reply frames that arrive in onReceiveData. Name-change results arrive in onReceiveDataNotSticky,
 * which either shows the typed name held in newName or restores the device's own name. The
 * firmware reply also sets currentVersion and newVersion, which decide whether the update icon
 * shows and are later handed to OTAPop.
 */
package com.dormerio.edifierdances.ui.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.ota.OTAPop
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ToastUtil
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.hideSoftInput
import com.dormerio.edifierdances.view.TextViewSlide
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import java.util.Timer
import java.util.TimerTask

class SettingActivity : BaseActivity() {

    /**
     * Holds the name last entered in the rename dialog; it is shown only once the device reports a
     * successful change.
     */
    var newName = ""
    override fun layout(): Int {
        return R.layout.activity_setting
    }

    override fun init(savedInstanceState: Bundle?) {
        Glide.with(this).load(App.bleImpl.currentProduct?.productImageLink)
            .placeholder(R.mipmap.speaker_preview)
            .into(findViewById<ImageView>(R.id.deviceImg))
        findViewById<TextView>(R.id.btAddressTv).text =
            String.format(getString(R.string.bt_address_), App.bleImpl.currentBluetoothDevice?.address)
        findViewById<TextViewSlide>(R.id.btNameTv).text = App.bleImpl.currentBluetoothDevice?.name
        findViewById<TextView>(R.id.versionTv)?.apply {
            text = String.format(getString(R.string.firmware_version_), DeviceCurrentValue.deviceFirmwareVersion)
        }

        // The version request is sent 300 ms after the name request rather than together with it.
        App.thiz.writeData(CmdBean.btName)
        App.thiz.writeDataDelay(CmdBean.firmwareVersion, 300)
        // Ask again for the firmware version if it is still empty after two seconds
        Timer().schedule(object : TimerTask() {
            override fun run() {
                // The version counts as missing while the label still equals the format filled
                // with an empty string; any filled-in version makes this false and skips the
                // retry.
                if (findViewById<TextView>(R.id.versionTv)?.text == String.format(
                        getString(R.string.firmware_version_), ""
                    )
                ) {
                    App.thiz.writeData(CmdBean.firmwareVersion)
                }
            }

        }, 2000)

        // Tapping the version label resends the request by hand.
        findViewById<TextView>(R.id.versionTv)?.setOnClickListener {
            App.thiz.writeData(CmdBean.firmwareVersion)
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * Both are filled by the version reply, and newVersion is set only when the product allows
     * firmware updates; both are passed to OTAPop as they stand.
     */
    private var newVersion: String? = null
    private var currentVersion: String? = null

    override fun onReceiveDataNotSticky(buf: ByteArray) {
        // Result of a Bluetooth name change
        if (buf.size > 5 && (buf[1].toInt() and 0xff) == 4 && (buf[2].toInt() and 0xff) == 0xa5) {
            // A payload byte at index 5 equal to 1 counts as success; any other value reverts the
            // label to the connected device's name.
            if ((buf[5].toInt() and 0xff) == 1) {
                findViewById<TextViewSlide>(R.id.btNameTv)?.apply {
                    text = newName
                }
                showTipPop(getString(R.string.tip), getString(R.string.modify_bt_name_tip), null)
            } else {
                ToastUtil.showMessage(this, getString(R.string.modify_fail), Toast.LENGTH_SHORT)
                findViewById<TextViewSlide>(R.id.btNameTv)?.apply {
                    text = App.bleImpl.currentBluetoothDevice?.name
                }
            }
        }

    }

    override fun onReceiveData(buf: ByteArray) {

        // Frames are read as type bytes at indexes 1 and 2, a payload length in bytes 3 and 4, and
        // the payload from index 5.
        if (buf.size < 5) return
        val length = ZLY.bytes2int(byteArrayOf(buf[3], buf[4]))
        // Rejects lengths that would read past the buffer: a 12-byte frame allows up to 7 payload
        // bytes (indexes 5 to 11), so a declared length of 8 is dropped.
        if (length < 0 || length > buf.size - 5) return
        if ((buf[1].toInt() and 0xff) == 4
            && (buf[2].toInt() and 0xff) == 0xA4
        ) {
            val btnamebytes = ByteArray(length).apply {
                System.arraycopy(buf, 5, this, 0, length)
            }
            // The payload is decoded as UTF-8 and replaces the displayed name.
            findViewById<TextViewSlide>(R.id.btNameTv).text = String(btnamebytes)
        } else if ((buf[1].toInt() and 0xff) == 5 && (buf[2].toInt() and 0xff) == 0xA2) {
            val currentVersionBytes = ByteArray(length).apply {
                System.arraycopy(buf, 5, this, 0, length)
            }
            // Every "V" is removed, so a payload of "V1.0.3" becomes "1.0.3".
            currentVersion = String(currentVersionBytes).replace("V", "")
            findViewById<TextView>(R.id.versionTv)?.apply {
                text = String.format(getString(R.string.firmware_version_), currentVersion)
            }

            // When the product does not offer firmware updates, the update icon is left as it is
            // and newVersion keeps its previous value.
            if (!App.bleImpl.currentProduct?.isFirmwareUpdate!!)
                return
            newVersion = App.bleImpl.currentProduct?.firmwareVersion?.run {
                if (isNotEmpty()) {
                    this[size - 1].firmwareVersionNo
                } else
                    "0.0.0.0"

            } ?: "0.0.0.0"

            ZLY.Log("版本：", "newVersion: $newVersion currentVersion: $currentVersion")

            // The icon shows only when ZLY.handleVersion ranks the current version strictly below
            // the offered one; equal values hide it.
            if (ZLY.handleVersion(currentVersion) < ZLY.handleVersion(newVersion)) {
                findViewById<ImageView>(R.id.updateIconBt)?.apply {
                    visibility = View.VISIBLE
                }
            } else {
                findViewById<ImageView>(R.id.updateIconBt)?.apply {
                    visibility = View.GONE
                }
            }
        }

    }

    override fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {
        // A state of 0 closes the settings screen.
        if (state == 0)
            finish()
    }

    fun onViewClick(view: View) {
        when (view.id) {
            R.id.guideBt -> {
                // Manual links shorter than 10 characters are treated as absent and only produce a
                // toast; nothing happens while no device is current.
                if (App.bleImpl.currentDevice != null) {
                    App.bleImpl.currentProduct?.productManualLink.run {
                        if (this!!.length<10){
                            ToastUtil.showMessageShort(this@SettingActivity,getString(R.string.manual_null))
                        }else {
                            startActivity(
                                Intent(
                                    this@SettingActivity,
                                    CompanyWebActivity::class.java
                                ).apply {
                                    putExtra(MyContent.URL_TAG, App.bleImpl.currentProduct?.productManualLink)
                                })
                        }
                    }
                }

            }
            R.id.tbv_iv_left_image -> {
                finish()
            }
            R.id.name_edit -> {
                XPopup.Builder(this)
                    .asCustom(object : CenterPopupView(this@SettingActivity) {
                        override fun onCreate() {
                            super.onCreate()

                            val text = findViewById<EditText>(R.id.newNameEt)

                            // The dialog starts with the name currently shown, with the cursor
                            // placed at its end.
                            text.setText(this@SettingActivity.findViewById<TextViewSlide>(R.id.btNameTv).text.toString())
                            text.setSelection(text.text.length)
                            text.requestFocus()

                            findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
                                dismiss()
                            }
                            findViewById<TextView>(R.id.comfirm_btn).setOnClickListener {

                                // Names made only of spaces are rejected, e.g. "   " becomes empty
                                // once spaces are removed.
                                if (text.text == null || text.text.toString().replace(" ", "").isEmpty()) {
                                    hideSoftInput(this@SettingActivity)
                                    ToastUtil.showMessage(
                                        this@SettingActivity,
                                        context.getString(R.string.no_empty_tip), Toast.LENGTH_LONG
                                    )
                                    return@setOnClickListener
                                }
                                // The name is stored before the checks so the reply handler can
                                // show it once the device confirms. The 16-byte limit below counts
                                // UTF-8 bytes, so 16 ASCII letters pass but six three-byte CJK
                                // characters (18 bytes) are refused.
                                newName = text.text.toString()
                                // The device accepts at most 16 bytes for its name
                                if (newName.toByteArray().size > 16) {
                                    hideSoftInput(this@SettingActivity)
                                    ToastUtil.showMessageLong(
                                        this@SettingActivity,
                                        context.getString(R.string.length_over)
                                    )
                                    return@setOnClickListener
                                }

                                // The dialog closes as soon as the command is written; the label
                                // changes only when the confirming reply arrives.
                                App.thiz.writeData(CmdBean.setBtName(newName))
                                dismiss()
                            }


                        }

                        override fun getImplLayoutId(): Int {
                            return R.layout.modify_bt_name_pop_layout
                        }

                    }).show()
            }
            R.id.disConnectBt -> {
                // Disconnect, re-pair and reset each send their command only after the user
                // confirms the tip dialog.
                showTipPop(getString(R.string.disconnect_bt), getString(R.string.disconnect_bt_tip1), { _ ->
                    App.thiz.writeData(CmdBean.disconnectBt())
                })
            }
            R.id.repairBt -> {
                showTipPop(getString(R.string.repair), getString(R.string.repair_bt_tip1), { _ ->
                    App.thiz.writeData(CmdBean.repairBt())
                })
            }
            R.id.resetBt -> {
                showTipPop(getString(R.string.reset_setting), getString(R.string.reset_tip1), { _ ->
                    App.thiz.writeData(CmdBean.resetDevice())
                    // Along with the reset command, both stored equalizer lists are overwritten
                    // with nine zeros.
                    SharedPreferencesManger.putList("mic_eq",mutableListOf(0,0,0,0,0,0,0,0,0))
                    SharedPreferencesManger.putList("music_eq",mutableListOf(0,0,0,0,0,0,0,0,0))
                })
            }
            R.id.updateIconBt -> {
                // The update dialog cannot be dismissed by back press or an outside touch, and it
                // receives the version strings as last parsed.
                XPopup.Builder(this)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .asCustom(OTAPop(this, currentVersion, newVersion))
                    .show()
            }

        }
    }

    override fun attachNavigationResource(): Int = R.mipmap.app_bg

}
