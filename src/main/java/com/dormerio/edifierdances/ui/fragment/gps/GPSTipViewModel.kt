/*
 * Empty view model with no state; GPSTipFragment obtains it in onCreateView.
 */
package com.dormerio.edifierdances.ui.fragment.gps

import androidx.lifecycle.ViewModel

class GPSTipViewModel : ViewModel() {

}
