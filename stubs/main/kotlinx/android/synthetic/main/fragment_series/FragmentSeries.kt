// Stands in for the Kotlin Android Extensions synthetic accessors of layout fragment_series.
package kotlinx.android.synthetic.main.fragment_series

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.R

val Fragment.seriesRecyclerView: RecyclerView get() = requireView().findViewById(R.id.seriesRecyclerView)
val Fragment.connectingAnimView: TextView get() = requireView().findViewById(R.id.connectingAnimView)
val Fragment.iv_right_tip: TextView get() = requireView().findViewById(R.id.iv_right_tip)
