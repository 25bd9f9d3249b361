/*
 * Shows a fullscreen screen with two fragment pages that change only through setPager, because
 * swiping is off. A status bar view is inserted at the top of the root layout in init. The
 * activity finishes when onBLEConnectState reports state 0. When A2DP connects, it disconnects all
 * BLE devices unless a connected audio device matches the current BLE device.
 */
package com.dormerio.edifierdances.ui.specialty

import android.view.View
import android.view.Window
import android.view.WindowManager
import android.bluetooth.BluetoothProfile
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.dormerio.blelibrary.bleService.BleManager
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.view.StatusBarTool
import kotlinx.android.synthetic.main.activity_specialty.*

class SpecialtyActivity : BaseActivity() {

    private val adapter by lazy {
        FragmentViewPagerAdapter(this@SpecialtyActivity)
    }

    override fun layout(): Int {
        // Android accepts requestWindowFeature only before content is added, which is why it is
        // called here along with the fullscreen flag.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return R.layout.activity_specialty
    }

    override fun init(savedInstanceState: Bundle?) {
        rootLayout.addView(StatusBarTool.createStatusBarView2(this), 0)
        // Keeps one neighbouring page alive off-screen, so with two pages both fragments stay
        // created.
        vp.offscreenPageLimit = 1
        vp.adapter = adapter
        vp.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        vp.isUserInputEnabled = false
    }

    fun setPager(p: Int){
        vp.setCurrentItem(p, true)
    }

    fun back(view: View) {
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

    // Only the connected state is handled: if any connected audio device's address matches the
    // current BLE device's address, ignoring case, the links stay; otherwise every BLE device is
    // disconnected, and with no current BLE device nothing can match.
    override fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {
        val state = eventBusA2DPState.state
        if (state == BluetoothProfile.STATE_CONNECTED) {
            val bluetoothDevices =
                A2DPService.getInstance(this).currentConnectedDevices()
            for (item in bluetoothDevices) {
                if (item.address.equals(
                        App.bleImpl.currentBluetoothDevice?.address,
                        true
                    )
                ) {
                    return
                }
            }
            BleManager.getInstance().disconnectAllDevice()
        }
    }

    override fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {
        // State 0 closes the screen; other states are ignored.
        if (state == 0) {
            finish()
        }
    }
}
