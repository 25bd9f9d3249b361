/*
 * Shown after a failed connection attempt. It offers a rescan that sends the parent DeviceFragment
 * to the next screen based on how many A2DP devices are connected, plus a link to
 * SupportDeviceActivity. DeviceConnectFragment creates it with the BLE state value that was not 1.
 */
package com.dormerio.edifierdances.ui.fragment.connect

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.fragment.a2dp.A2DPTipFragment
import com.dormerio.edifierdances.ui.fragment.device.DeviceFragment
import com.dormerio.edifierdances.ui.supportdevice.SupportDeviceActivity
import com.dormerio.edifierdances.utils.A2DPService

class ConnectErrorFragment : Fragment() {
    companion object {

        /**
         * This lives in the companion, so all instances share one value and the last newInstance
         * call overwrites it. It is not saved with fragment state.
         */
        var state = 2

        fun newInstance(state : Int): ConnectErrorFragment {
            Companion.state = state
            return ConnectErrorFragment()
        }
    }

    private lateinit var viewModel: ConnectErrorViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate = inflater.inflate(R.layout.connect_error_fragment, container, false)
        viewModel = ViewModelProvider(this).get(ConnectErrorViewModel::class.java)
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.reScan).setOnClickListener {

            // No connected devices leads to A2DPTipFragment so the user can connect in system
            // settings. One or more leads to DeviceConnectFragment, which starts the BLE
            // connection again.
            val currentConnectedDevices =
                A2DPService.getInstance(activity).currentConnectedDevices()
            val size = currentConnectedDevices.size
            // Both branches cast parentFragment to DeviceFragment, so this fragment must be hosted
            // by one; otherwise the cast throws ClassCastException.
            if (size == 0) {
                (parentFragment as DeviceFragment).replaceFragment(A2DPTipFragment.newInstance())
            } else {
                (parentFragment as DeviceFragment).replaceFragment(DeviceConnectFragment.newInstance())
            }

        }
        requireView().findViewById<ImageView>(R.id.supportSpeakerBt).setOnClickListener {
            startActivity(Intent(activity, SupportDeviceActivity::class.java))
        }
    }

}
