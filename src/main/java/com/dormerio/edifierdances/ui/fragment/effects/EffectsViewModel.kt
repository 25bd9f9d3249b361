/*
 * Declares a ViewModel subclass that holds no state and defines no methods.
 */
package com.dormerio.edifierdances.ui.fragment.effects

import androidx.lifecycle.ViewModel

class EffectsViewModel : ViewModel() {
}
