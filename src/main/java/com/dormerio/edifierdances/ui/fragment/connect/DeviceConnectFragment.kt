/*
 * Runs the step after A2DP is up: it starts a BLE connection, asks the speaker for its supported
 * list and moves the parent DeviceFragment on when a valid reply arrives. BaseFragment delivers
 * the BLE state and the incoming bytes through overridden callbacks. On BLE state 1 it writes
 * CmdBean.deviceFun after 100 ms and starts a 3-second timer. A valid reply cancels the timer,
 * stores the payload in DeviceDynamicInfo and shows DeviceOperationFragment. Any other BLE state
 * shows ConnectErrorFragment.
 */
package com.dormerio.edifierdances.ui.fragment.connect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.fragment.device.DeviceFragment
import com.dormerio.edifierdances.ui.fragment.deviceoperation.DeviceOperationFragment
import com.dormerio.edifierdances.ui.supportdevice.SupportDeviceActivity
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.utils.MyCountDownTimer
import com.dormerio.edifierdances.utils.ZLY
import kotlin.experimental.and

class DeviceConnectFragment : BaseFragment() {

    private lateinit var viewModel: DeviceConnectViewModel
    private lateinit var connectedDevices: List<BluetoothDevice>
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate = inflater.inflate(R.layout.device_connect_fragment, container, false)
        viewModel = ViewModelProvider(this).get(DeviceConnectViewModel::class.java)

        // The A2DP device list is read once, at view creation, and App.thiz.findAndConnectDevice
        // is called only when that list is non-empty.
        connectedDevices = A2DPService.getInstance(activity).currentConnectedDevices()
        if (connectedDevices.size != 0) {
            App.thiz.findAndConnectDevice()
        }
        return inflate
    }

    companion object {

        fun newInstance() = DeviceConnectFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.supportSpeakerBt).setOnClickListener {
            startActivity(Intent(activity, SupportDeviceActivity::class.java))
        }
    }

    override fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {
        if (eventBusA2DPState.state != BluetoothProfile.STATE_DISCONNECTED) {
            eventBusA2DPState.state
        }
    }

    override fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {

        // Only state 1 counts as connected. Every other value replaces this screen with
        // ConnectErrorFragment, which receives that value.
        if (1 == state) {
            requireView().findViewById<TextView>(R.id.connectInfo).text = getString(R.string.connect_tip_1)
            // The command write and the timer start share one delayed runnable, so the 3-second
            // window is counted from the request.
            Handler().postDelayed(Runnable {
                App.thiz.writeData(CmdBean.deviceFun)
                timer.start()
            }, 100)
        } else {
            (parentFragment as DeviceFragment).replaceFragment(
                ConnectErrorFragment.newInstance(
                    state
                )
            )
        }
    }

    /**
     * Runs 3000 ms, ticking each second. onFinish shows the error text unless a valid reply
     * cancels it first, or the view is gone by then.
     */
    private val timer = object : MyCountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
        }

        // The safe call on view covers the case where the timer finishes after this fragment's
        // view is destroyed.
        override fun onFinish() {
            view?.findViewById<TextView>(R.id.connectInfo)?.text =
                getString(R.string.connect_tip_error)
        }

    }

    override fun onReceiveData(buf: ByteArray) {
        // Response starting with 0xBB 0x00 0xA1 carries the supported list
        if (buf.size > 6 && (buf[0] and 0xff.toByte()) == 0xbb.toByte() && (buf[1] and 0xff.toByte()) == 0x00.toByte() && (buf[2] and 0xff.toByte()) == 0xa1.toByte()) {
            // The payload length is whatever ZLY.bytes2int derives from bytes 3 and 4.
            val value = ZLY.bytes2int(byteArrayOf(buf[3], buf[4]))
            // The payload must exceed 48 bytes and fit after the 5 header bytes. For example, a
            // 60-byte buffer accepts lengths 49 through 55. Anything else is ignored, and the
            // timer keeps running toward the error text.
            if (value > 48 && value <= buf.size - 5) {
                timer.cancel()
                val custom = ByteArray(value)
                // Copying starts at offset 5, skipping the three marker bytes and the two length
                // bytes.
                System.arraycopy(buf, 5, custom, 0, value)
                ZLY.Log("当前支持列表","当前支持列表: "+ZLY.Bytes2HexString(custom))
                DeviceDynamicInfo.setDynamicInfo(custom);
                (parentFragment as DeviceFragment).replaceFragment(
                    DeviceOperationFragment.newInstance()
                )

            }
        }
    }

}
