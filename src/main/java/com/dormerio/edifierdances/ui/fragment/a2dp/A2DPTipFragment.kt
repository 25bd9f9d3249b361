/*
 * Tells the user to connect the speaker over A2DP. One button opens the system Bluetooth settings
 * and another opens SupportDeviceActivity. ConnectErrorFragment shows this screen when a rescan
 * finds no connected A2DP device.
 */
package com.dormerio.edifierdances.ui.fragment.a2dp

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.supportdevice.SupportDeviceActivity

class A2DPTipFragment : androidx.fragment.app.Fragment() {

    private lateinit var viewModel: A2DPTipViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate = inflater.inflate(R.layout.a2_d_p_tip_fragment, container, false)
        // ViewModelProvider scopes the view model to this fragment, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this).get(A2DPTipViewModel::class.java)
        return inflate
    }

    companion object {
        var TAG = "A2DPTipFragment"
        fun newInstance(): A2DPTipFragment {
            return A2DPTipFragment()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached in onViewCreated, once the inflated view exists.
        requireView().findViewById<TextView>(R.id.setBt).setOnClickListener {
            skip2Bluetooth()
        }
        requireView().findViewById<ImageView>(R.id.supportSpeakerBt).setOnClickListener {
            startActivity(Intent(activity, SupportDeviceActivity::class.java))
        }
    }

    private fun skip2Bluetooth() {
        // Uses the platform Bluetooth settings action, so pairing and connecting happen outside
        // the app.
        startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
    }

}
