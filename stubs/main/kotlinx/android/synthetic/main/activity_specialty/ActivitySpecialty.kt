// Stands in for the Kotlin Android Extensions synthetic accessors of layout activity_specialty.
package kotlinx.android.synthetic.main.activity_specialty

import android.app.Activity
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.dormerio.edifierdances.R

val Activity.rootLayout: LinearLayout get() = findViewById(R.id.rootLayout)
val Activity.vp: ViewPager2 get() = findViewById(R.id.vp)
