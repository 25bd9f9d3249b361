/*
 * Empty ViewModel; ToningFragment obtains one but never reads it.
 */
package com.dormerio.edifierdances.ui.fragment.toning

import androidx.lifecycle.ViewModel

class ToningViewModel : ViewModel()
