package com.dormerio.edifierdances.ui.fragment.series

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.pojo.State
import com.dormerio.edifierdances.ui.BaseActivity
import com.lxj.xpopup.XPopup

/**
 * The products of one series, opened from the series list: the series' name and picture, then a
 * row per product; a tap opens the product's details. Opened after the speaker connected
 * (isConnected), the details start from the connected state.
 */
class SeriesProductActivity : BaseActivity() {

    override fun layout(): Int = R.layout.activity_series_product

    @Suppress("UNCHECKED_CAST")
    override fun init(savedInstanceState: Bundle?) {
        // While this page is open, a connection made from it swaps the device tab without opening another page.
        SeriesFragment.isToSeriesProductActivity = true
        val seriesName = intent.getCharSequenceExtra("seriesName")?.toString() ?: ""
        val state = if (intent.getBooleanExtra("isConnected", false)) State.BLE_CONNECTED
            else intent.getSerializableExtra("state") as State? ?: State.A2DP_DISCONNECT
        val products = intent.getSerializableExtra("productList") as List<ProductBean>? ?: emptyList()

        findViewById<TextView>(R.id.seriesText).text = seriesName
        Glide.with(this).load(intent.getStringExtra("seriesImg")).placeholder(R.mipmap.speaker_preview)
            .into(findViewById<ImageView>(R.id.seriesImg))
        findViewById<RecyclerView>(R.id.productRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.productRecyclerView).adapter = ProductAdapter(products) {
            XPopup.Builder(this).asCustom(ProductDetailsDialog(this, it, seriesName, state)).show()
        }
    }

    override fun onDestroy() {
        SeriesFragment.isToSeriesProductActivity = false
        super.onDestroy()
    }

    fun onViewClick(view: View) {
        finish()
    }

    override fun isMoveTaskToBack(): Boolean = false

    override fun attachNavigationResource(): Int = R.mipmap.app_bg
}
