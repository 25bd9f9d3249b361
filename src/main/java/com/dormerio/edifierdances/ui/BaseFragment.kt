/*
 * Base fragment that is registered with EventBus while its view exists and forwards main-thread
 * events to open hooks that do nothing by default. onViewCreated registers and then calls onReady.
 * isPause tracks whether the fragment sits between onPause and onResume. Received data passes
 * through a first-byte check before reaching subclasses.
 */
package com.dormerio.edifierdances.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.pojo.bus.EventBusBLEConnectState
import com.dormerio.edifierdances.pojo.bus.EventBusReceiveData
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseFragment: Fragment() {
    companion object {
        private val TAG = "BaseFragment"
    }

    /**
     * True from onPause until the next onResume; subclasses can read it to skip work while paused.
     */
    protected var isPause = false

    override fun onResume() {
        isPause = false
        super.onResume()
    }

    override fun onPause() {
        isPause = true
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)

        // Sticky events have already been replayed by the register call above, so onReceiveData
        // may run before onReady.
        onReady()
    }

    // Paired with the register in onViewCreated, so a view built again registers again.
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    open fun onReady() {
    }

    /**
     * Only a sticky subscriber exists here, so a fragment gets one call per live post plus the
     * replay at registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onReceiveData(eventBusReceiveData: EventBusReceiveData) {
        val buf = eventBusReceiveData.buf
        // The 0xFF mask turns the signed byte -69 into 187 (0xbb), so only buffers starting with
        // that value reach the hook.
        if (buf == null || buf[0].toInt() and 0xFF != 0xbb) {
            // 非法数据
            return
        }

        onReceiveData(buf)
    }

    open fun onReceiveData(buf: ByteArray) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBLEConnectState(eventBusBLEConnectState: EventBusBLEConnectState) {
        val bleDevice = eventBusBLEConnectState.ble
        val connectState = eventBusBLEConnectState.status

        onBLEConnectState(bleDevice, connectState)
    }

    open fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onA2dpStateChanged(eventBusA2DPState: EventBusA2DPState) {
        onA2DPStateChanged(eventBusA2DPState = eventBusA2DPState)
    }

    open fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {
    }
}
