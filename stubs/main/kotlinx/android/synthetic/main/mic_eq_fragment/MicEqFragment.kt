// Stands in for the Kotlin Android Extensions synthetic accessors of layout mic_eq_fragment.
package kotlinx.android.synthetic.main.mic_eq_fragment

import androidx.fragment.app.Fragment
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.view.EQBar

/**
 * Searches anew on each read, unlike the plugin's per-fragment cache; requireView throws when no
 * view exists.
 */
val Fragment.eqBar1: EQBar get() = requireView().findViewById(R.id.eqBar1)
val Fragment.eqBar2: EQBar get() = requireView().findViewById(R.id.eqBar2)
val Fragment.eqBar3: EQBar get() = requireView().findViewById(R.id.eqBar3)
val Fragment.eqBar4: EQBar get() = requireView().findViewById(R.id.eqBar4)
val Fragment.eqBar5: EQBar get() = requireView().findViewById(R.id.eqBar5)
val Fragment.eqBar6: EQBar get() = requireView().findViewById(R.id.eqBar6)
val Fragment.eqBar7: EQBar get() = requireView().findViewById(R.id.eqBar7)
val Fragment.eqBar8: EQBar get() = requireView().findViewById(R.id.eqBar8)
val Fragment.eqBar9: EQBar get() = requireView().findViewById(R.id.eqBar9)
