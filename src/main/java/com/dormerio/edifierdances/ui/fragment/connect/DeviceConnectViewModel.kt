/*
 * Empty ViewModel for DeviceConnectFragment; it holds no state.
 */
package com.dormerio.edifierdances.ui.fragment.connect

import androidx.lifecycle.ViewModel

class DeviceConnectViewModel : ViewModel() {

}
