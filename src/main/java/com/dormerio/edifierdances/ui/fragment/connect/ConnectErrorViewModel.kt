/*
 * Empty ViewModel for ConnectErrorFragment; it holds no state.
 */
package com.dormerio.edifierdances.ui.fragment.connect

import androidx.lifecycle.ViewModel

class ConnectErrorViewModel : ViewModel() {

}
