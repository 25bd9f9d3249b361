/*
 * Shows a tip screen with two actions. One button hands off to the location settings flow through
 * openLocationActivity. An image button launches SupportDeviceActivity. The layout is inflated and
 * the view model obtained in onCreateView, and the click listeners are attached later in
 * onViewCreated, once the view exists.
 */
package com.dormerio.edifierdances.ui.fragment.gps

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
import com.dormerio.edifierdances.ui.supportdevice.SupportDeviceActivity
import com.dormerio.edifierdances.utils.openLocationActivity

class GPSTipFragment : Fragment() {

    private lateinit var viewModel: GPSTipViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflate = inflater.inflate(R.layout.g_p_s_tip_fragment, container, false)
        // ViewModelProvider(this) scopes the model to this fragment, so the same GPSTipViewModel
        // instance survives configuration changes. Nothing else in this fragment reads it.
        viewModel = ViewModelProvider(this).get(GPSTipViewModel::class.java)
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.openGPS).setOnClickListener { openGPS() }
        requireView().findViewById<ImageView>(R.id.supportSpeakerBt).setOnClickListener {
            startActivity(Intent(requireActivity(), SupportDeviceActivity::class.java))
        }
    }

    private fun openGPS() {
        requireActivity().openLocationActivity()
    }

    companion object {
        fun newInstance() = GPSTipFragment()
    }
}
