/*
 * Shows SeriesFragment as the sole child and runs the permission flow needed before the app
 * searches for and connects a device. Below Android 12 (S) it requests fine location, plus
 * background location from Q onward. From S it requests the Bluetooth scan, advertise and connect
 * permissions instead. Once every permission is granted, a pre-S device with GPS off is sent to
 * location settings, with a GPS_Presenter listening so that gpsSwitchState restarts the flow.
 * Otherwise App.thiz.findAndConnectDevice is called. A2DP connect events and BLE state 0 re-enter
 * this flow.
 */
package com.dormerio.edifierdances.ui.fragment.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Bundle
import android.util.Log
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
import com.dormerio.edifierdances.ui.fragment.series.SeriesFragment
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.utils.GPS_Presenter
import com.dormerio.edifierdances.utils.isGpsOPen
import com.dormerio.edifierdances.utils.openLocationActivity
import com.permissionx.guolindev.PermissionX
import kotlin.jvm.JvmStatic

class DeviceNewFragment : BaseFragment(), GPS_Presenter.GPS_Interface {
    companion object {
        const val TAG: String = "DeviceFragment"

        @JvmStatic
        fun newInstance(): DeviceNewFragment {
            return DeviceNewFragment()
        }
    }

    /**
     * Stays null until the flow sends the user to location settings, hence the null-safe calls.
     */
    private var presenter: GPS_Presenter?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        replaceFragment(SeriesFragment.newInstance())
        // Before S, permissions are requested at start only when blueToothA2dpState is true. From
        // S onward they are always requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (A2DPService.getInstance(activity).blueToothA2dpState) {
                requestPermission()
            }
        } else {
            requestPermission()
        }
    }

    fun replaceFragment(fg: Fragment) {
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, fg)
        fragmentTransaction.commitAllowingStateLoss()
    }

    //gps开关状态监听
    override fun gpsSwitchState(gpsOpen: Boolean) {
        requestPermission()
    }

    /**
     * On S and up, clear drops the fine-location entry, so only the three Bluetooth permissions
     * are requested.
     */
    private fun requestPermission() {
        val permissions: MutableList<String> =
            mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        } else {
            permissions.clear()
            permissions.add(Manifest.permission.BLUETOOTH_SCAN)
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT)

        }
        // PermissionX shows the location_tip dialog for permissions that need a reason, and the
        // location_tip1 dialog for those that can only be granted from the app settings.
        PermissionX.init(this).permissions(permissions).onExplainRequestReason { scope, deniedList, _ ->
            val message = getString(R.string.location_tip)
            scope.showRequestReasonDialog(deniedList, message, getString(R.string.i_see))
        }.onForwardToSettings { scope, deniedList ->
            scope.showForwardToSettingsDialog(deniedList, getString(R.string.location_tip1), getString(R.string.i_see), getString(R.string.cancel))
        }.request { allGranted, _, _ ->
            if (allGranted && !requireActivity().isGpsOPen()&&Build.VERSION.SDK_INT<Build.VERSION_CODES.S) {
                // The previous presenter is released before a new one is made, so this fragment
                // holds only the latest listener across repeated requests.
                presenter?.onDestroy()
                presenter= GPS_Presenter(activity, this)
                requireActivity().openLocationActivity()
            } else if (allGranted) {
                App.thiz.findAndConnectDevice()
            }
        }
    }

    //经典蓝牙连接状态监听
    @SuppressLint("MissingPermission")
    override fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {
        Log.d("SeriesFragment", "onA2DPStateChanged: ${eventBusA2DPState.state}")
        if (eventBusA2DPState.state == BluetoothProfile.STATE_CONNECTED) {
            // With no current BLE device and no pending move to the series product screen, a
            // classic connection restarts the permission and connect flow. Otherwise the same
            // address check as DeviceFragment runs.
            if (App.bleImpl.currentBluetoothDevice == null && !SeriesFragment.isToSeriesProductActivity) {
                requestPermission()
            } else {
                //如果当前的ble连接的设备被经典断开,ble也断开
                val currentConnectedDevices = A2DPService.getInstance(activity).currentConnectedDevices()
                currentConnectedDevices.forEach {
                    if (it.address.equals(App.bleImpl.currentBluetoothDevice?.address, ignoreCase = true)) {
                        // This returns from onA2DPStateChanged, which skips the disconnect when an
                        // address matches. A null current device matches nothing.
                        return
                    }
                }
                BleManager.getInstance().disconnectAllDevice()
            }
        }
    }

    override fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {
        // On state 0, a fresh SeriesFragment is shown and the device search starts again.
        if (state == 0) {
            replaceFragment(SeriesFragment.newInstance())
            App.thiz.findAndConnectDevice()
        }
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {
        presenter?.onDestroy()
        super.onDestroyView()
    }
}
