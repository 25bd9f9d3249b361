/*
 * Empty ViewModel for A2DPTipFragment; it holds no state.
 */
package com.dormerio.edifierdances.ui.fragment.a2dp

import androidx.lifecycle.ViewModel

class A2DPTipViewModel : ViewModel() {

}
