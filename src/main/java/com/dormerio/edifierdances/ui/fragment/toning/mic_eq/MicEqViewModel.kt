/*
 * Empty view model that MicEqFragment obtains for its lifecycle.
 */
package com.dormerio.edifierdances.ui.fragment.toning.mic_eq

import androidx.lifecycle.ViewModel

class MicEqViewModel : ViewModel() {

}
