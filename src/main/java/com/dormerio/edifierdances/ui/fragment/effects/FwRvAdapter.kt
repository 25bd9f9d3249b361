/*
 * Shows a grid or list of named effect items from one of two sources: local drawable ids with
 * titles, or beans whose icon URLs Glide loads. Each setter empties the other source's image list,
 * so onBindViewHolder chooses by whichever list is non-empty. The row count always comes from
 * textArray. Taps and long presses forward the position to the listener, and a long press also
 * vibrates for 100 milliseconds. When network images are in use, recycling a row cancels its Glide
 * request.
 */
package com.dormerio.edifierdances.ui.fragment.effects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.AtmosBean
import com.dormerio.edifierdances.utils.VibratorUtil

class FwRvAdapter : RecyclerView.Adapter<FwRvAdapter.MicBsHolder>() {
    companion object {
        private const val TAG = "FwRvAdapter"
    }

    private var listener: OnItemClickListener? = null
    private var imgs = mutableListOf<Int>()
    private var netImgs = mutableListOf<String>()
    /**
     * Until a setter runs, this gives ten rows with null text and no image.
     */
    private var textArray = arrayOfNulls<String>(10)

    /**
     * Each position indexes both imgs and textArray, so imgs must hold at least as many entries as
     * textArray.
     */
    fun setData(imgs: List<Int>, textArray: Array<String?>) {
        this.imgs.clear()
        // The ids are copied into this adapter's own list, so later changes to the caller's list
        // do not reach the rows.
        for (number in imgs) {
            this.imgs.add(number)
        }
        this.textArray = textArray
        netImgs.clear()
        notifyDataSetChanged()
    }

    fun setDataFromNet(atmosList: List<AtmosBean>) {
        val list = mutableListOf<String>()
        val titles = arrayOfNulls<String>(atmosList.size)
        atmosList.forEachIndexed { index, atmosBean ->
            list.add(atmosBean.icon!!)
            titles[index] = atmosBean.title
        }
        netImgs = list
        textArray = titles
        imgs.clear()
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        /**
         * The empty default bodies let a listener override only the callback it needs.
         */
        open fun onItemLongClick(position: Int) {}
        open fun onItemClick(position: Int) {}
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class MicBsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var fwImg = itemView.findViewById<ImageView>(R.id.fwImg)!!
        var fwName = itemView.findViewById<TextView>(R.id.fwName)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MicBsHolder {
        return MicBsHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fw_rv_item_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MicBsHolder, position: Int) {
        holder.fwName.text = textArray[position]
        // Local ids are checked first, but only one list is ever non-empty because each setter
        // clears the other. If both are empty, the row keeps whatever image its recycled view last
        // held.
        if (imgs.size != 0) {
            holder.fwImg.setImageResource(imgs[position])
        } else if (netImgs.size != 0) {
            Glide.with(holder.fwImg.context).load(netImgs[position]).into(holder.fwImg)
        }
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position)
        }
        holder.itemView.setOnLongClickListener {
            VibratorUtil.vibrator(holder.itemView.context, 100)
            listener?.onItemLongClick(position)
            // Returning true consumes the long press, so the plain click listener does not fire as
            // well.
            return@setOnLongClickListener true
        }
    }

    override fun getItemCount(): Int {
        return textArray.size
    }

    override fun onViewRecycled(holder: MicBsHolder) {
        // Clearing cancels any pending load, so a late result cannot land in a view that has been
        // rebound to another position.
        if (netImgs.size != 0) {
            Glide.with(holder.fwImg.context).clear(holder.fwImg)
        }

        super.onViewRecycled(holder)
    }
}
