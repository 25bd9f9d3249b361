package com.dormerio.edifierdances.ui.supportdevice

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.fragment.series.ProductAdapter
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY

/**
 * The speakers the app supports: the stored product list, or the bundled one while nothing is
 * stored, each with its name and picture.
 */
class SupportDeviceActivity : BaseActivity() {

    override fun layout(): Int = R.layout.activity_support_device

    override fun init(savedInstanceState: Bundle?) {
        val stored = SharedPreferencesManger.getList<ProductBean>("product")
        val products = if (stored.isNullOrEmpty()) ZLY.loadLocalProduct() else stored
        findViewById<RecyclerView>(R.id.supportRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.supportRecyclerView).adapter = ProductAdapter(products)
    }

    fun onViewClick(view: View) {
        finish()
    }

    override fun isMoveTaskToBack(): Boolean = false

    override fun attachNavigationResource(): Int = R.mipmap.app_bg
}
