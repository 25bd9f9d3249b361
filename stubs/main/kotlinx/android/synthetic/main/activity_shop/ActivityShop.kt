// Stands in for the Kotlin Android Extensions synthetic accessors of layout activity_shop.
package kotlinx.android.synthetic.main.activity_shop

import android.app.Activity
import android.widget.TextView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.view.refreshLayout.SmartRefreshLayout
import com.tencent.smtt.sdk.WebView

val Activity.shop_wv: WebView get() = findViewById(R.id.shop_wv)
val Activity.refreshView: SmartRefreshLayout get() = findViewById(R.id.refreshView)
val Activity.backBt: TextView get() = findViewById(R.id.backBt)
val Activity.closeBt: TextView get() = findViewById(R.id.closeBt)
