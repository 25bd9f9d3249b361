package com.dormerio.edifierdances.ui.fragment.series

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.ProductBean

/**
 * One row per product: its picture and name. A tap hands the product to onClick, when there is one.
 */
class ProductAdapter(private val products: List<ProductBean>, private val onClick: ((ProductBean) -> Unit)? = null) :
    RecyclerView.Adapter<ProductAdapter.ProductHolder>() {

    class ProductHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productItemImg = itemView.findViewById<ImageView>(R.id.productItemImg)!!
        val productItemName = itemView.findViewById<TextView>(R.id.productItemName)!!
    }

    override fun getItemCount() = products.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductHolder {
        return ProductHolder(LayoutInflater.from(parent.context).inflate(R.layout.product_item_layout, parent, false))
    }

    override fun onBindViewHolder(holder: ProductHolder, position: Int) {
        val product = products[position]
        holder.productItemName.text = product.name
        Glide.with(holder.itemView).load(product.productImageLink).placeholder(R.mipmap.speaker_preview)
            .into(holder.productItemImg)
        holder.itemView.setOnClickListener { onClick?.invoke(product) }
    }
}
