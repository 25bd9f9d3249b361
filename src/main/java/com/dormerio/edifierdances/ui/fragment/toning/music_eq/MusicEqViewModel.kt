/*
 * Empty view model that MusicEqFragment obtains for its lifecycle.
 */
package com.dormerio.edifierdances.ui.fragment.toning.music_eq

import androidx.lifecycle.ViewModel

class MusicEqViewModel : ViewModel() {

}
