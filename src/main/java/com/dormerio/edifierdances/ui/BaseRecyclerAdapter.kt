package com.dormerio.edifierdances.ui

import android.content.Context
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * List adapter: rows are inflated from the layout put for their view type, filled by [onBind], and a
 * tap on a row goes to the item click listener with the row's view and position.
 */
abstract class BaseRecyclerAdapter<T>(private val ctx: Context?) :
    RecyclerView.Adapter<BaseRecyclerAdapter.ViewHolder>() {

    interface OnRecyclerItemClickListener {
        fun onRecyclerItemClicked(adapter: BaseRecyclerAdapter<*>?, view: View?, position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val views = SparseArray<View>()

        /** The row's view with this id (looked up once), or null if the row has none. */
        fun getView(id: Int): View? =
            views.get(id) ?: itemView.findViewById<View>(id)?.also { views.put(id, it) }
    }

    private val layoutIds = SparseIntArray()
    private var items: List<T> = emptyList()
    private var itemClickListener: OnRecyclerItemClickListener? = null

    fun putItemLayoutId(viewType: Int, layoutId: Int) {
        layoutIds.put(viewType, layoutId)
    }

    fun setData(data: List<T>?) {
        items = data ?: emptyList()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnRecyclerItemClickListener?) {
        itemClickListener = listener
    }

    abstract fun onBind(holder: ViewHolder?, item: T, position: Int)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
            LayoutInflater.from(ctx ?: parent.context).inflate(layoutIds.get(viewType), parent, false)
        )
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION)
                itemClickListener?.onRecyclerItemClicked(this, v, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onBind(holder, items[position], position)
    }
}
