/*
 * Hosts one child screen in R.id.content and switches it according to location (GPS) state,
 * classic Bluetooth (A2DP) connections and BLE connection events. onViewCreated picks the first
 * child: the GPS tip if location is off, the A2DP tip if no classic device is connected, otherwise
 * the connect screen. Later, gpsSwitchState, onA2DPStateChanged and onBLEConnectState look up the
 * first child fragment's simple class name, compared case-insensitively, to decide which screen
 * follows. The GPS_Presenter is created in onViewCreated with this fragment as its listener and is
 * released in onDestroyView and onDestroy.
 */
package com.dormerio.edifierdances.ui.fragment.device

import android.bluetooth.BluetoothProfile
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.dormerio.blelibrary.bleService.BleManager
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.fragment.a2dp.A2DPTipFragment
import com.dormerio.edifierdances.ui.fragment.connect.DeviceConnectFragment
import com.dormerio.edifierdances.ui.fragment.gps.GPSTipFragment
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.utils.GPS_Presenter
import com.dormerio.edifierdances.utils.ZLY

class DeviceFragment : BaseFragment(), GPS_Presenter.GPS_Interface {
    companion object {
        const val TAG: String = "DeviceFragment"

        @JvmStatic
        fun newInstance(): DeviceFragment {
            return DeviceFragment()
        }
    }

    /**
     * lateinit, so it must be assigned in onViewCreated before onDestroyView or onDestroy read it.
     */
    private lateinit var presenter: GPS_Presenter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before the screen is chosen, so that gpsSwitchState can later move the user off
        // the GPS tip.
        presenter = GPS_Presenter(activity, this)
        //判断是否开启GPS去检测状态
        if (!GPS_Presenter.gpsIsOpen(activity)) {
            replaceFragment(GPSTipFragment.newInstance())
        } else {
            // An empty list means no classic device is connected, so the user is shown the A2DP
            // tip instead of the connect screen.
            if (A2DPService.getInstance(activity).currentConnectedDevices().size == 0) {
                replaceFragment(A2DPTipFragment.newInstance())
            } else {
                replaceFragment(DeviceConnectFragment.newInstance())
            }
        }
    }

    /**
     * Replaces whatever child currently sits in R.id.content. commitAllowingStateLoss lets the
     * swap go through even when an event arrives after the state has been saved, but that change
     * is lost if the state is later restored.
     */
    fun replaceFragment(fg: Fragment) {
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, fg)
        fragmentTransaction.commitAllowingStateLoss()
    }


    /**
     * Acts only when the GPSTipFragment is showing and GPS has just turned on. Any other case is
     * ignored; for example, GPS turning off while the connect screen is shown leaves that screen
     * in place.
     */
    override fun gpsSwitchState(gpsOpen: Boolean) {
        ZLY.Log(TAG, "gpsSwitchState: $gpsOpen")
        //下一个fragment为GPSTipFragment，且gps状态变化成为开，replace后台运行的GPSTipFragment
        if (childFragmentManager.fragments.size > 0 && childFragmentManager.fragments[0].javaClass.simpleName.equals(
                "GPSTipFragment", ignoreCase = true
            ) && gpsOpen
        ) {
            //如果没有连接的经典蓝牙弹出提示提示框
            if (A2DPService.getInstance(activity).currentConnectedDevices().size == 0) {
                replaceFragment(A2DPTipFragment.newInstance())
            } else {
                replaceFragment(DeviceConnectFragment.newInstance())
            }
        }
    }

    //经典蓝牙连接状态监听
    override fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {
        // Each branch pairs an A2DP state with the current child: connected on the A2DP tip or the
        // error screen leads to the connect screen, connected on DeviceOperationFragment triggers
        // the BLE check, and disconnected on DeviceConnectFragment returns to the A2DP tip. All
        // other combinations change nothing.
        if (eventBusA2DPState.state == BluetoothProfile.STATE_CONNECTED && childFragmentManager.fragments.size > 0 && childFragmentManager.fragments[0].javaClass.simpleName.equals(
                "A2DPTipFragment", ignoreCase = true
            )
        ) {
            replaceFragment(DeviceConnectFragment.newInstance())
        } else if (eventBusA2DPState.state == BluetoothProfile.STATE_CONNECTED && childFragmentManager.fragments.size > 0 && childFragmentManager.fragments[0].javaClass.simpleName.equals(
                "DeviceOperationFragment", ignoreCase = true
            )
        ) {
            //如果当前的ble连接的设备被经典断开,ble也断开
            val currentConnectedDevices = A2DPService.getInstance(activity).currentConnectedDevices()
            currentConnectedDevices.forEach {
                // The return inside the inline forEach leaves onA2DPStateChanged. As a result,
                // disconnectAllDevice runs only if no connected classic device has the current BLE
                // device's address. If currentBluetoothDevice is null, no address matches, so all
                // BLE devices are disconnected.
                if (it.address.equals(App.bleImpl.currentBluetoothDevice?.address, ignoreCase = true)) {
                    return
                }
            }
            BleManager.getInstance().disconnectAllDevice()
        } else if (eventBusA2DPState.state == BluetoothProfile.STATE_CONNECTED && childFragmentManager.fragments.size > 0 && childFragmentManager.fragments[0].javaClass.simpleName.equals(
                "ConnectErrorFragment", ignoreCase = true
            )
        ) {
            replaceFragment(DeviceConnectFragment.newInstance())
        } else if (eventBusA2DPState.state == BluetoothProfile.STATE_DISCONNECTED && childFragmentManager.fragments.size > 0 && childFragmentManager.fragments[0].javaClass.simpleName.equals(
                "DeviceConnectFragment", ignoreCase = true
            )) {
            replaceFragment(A2DPTipFragment.newInstance())
        }
    }

    override fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {
        // Only state 0 triggers a switch, using the same A2DP check as onViewCreated. Any other
        // state keeps the current child.
        if (state == 0) {
            if (A2DPService.getInstance(activity).currentConnectedDevices().size == 0) {
                replaceFragment(A2DPTipFragment.newInstance())
            } else {
                replaceFragment(DeviceConnectFragment.newInstance())
            }
        }
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Releases the presenter along with the view, because a new one is created each time
        // onViewCreated runs.
        presenter.onDestroy()
        super.onDestroyView()
    }
}
