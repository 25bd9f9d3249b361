/*
 * Empty ViewModel that WebFragment gets from its own ViewModelProvider.
 */
package com.dormerio.edifierdances.ui.fragment.web

import androidx.lifecycle.ViewModel

class WebViewModel : ViewModel() {
}
