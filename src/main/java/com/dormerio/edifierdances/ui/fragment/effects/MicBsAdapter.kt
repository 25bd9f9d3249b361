/*
 * Shows the microphone effect choices as ten possible rows, each with a name from a string
 * resource array and an on or off image. The selected row gets the on image and a highlight text
 * color, and every other row gets the off image and black text. Selection is a plain list
 * position, set either from outside or by a tap. A tap reports the position to the listener and
 * then selects that row. Every selection change rebinds the whole list.
 */
package com.dormerio.edifierdances.ui.fragment.effects

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R

class MicBsAdapter : RecyclerView.Adapter<MicBsAdapter.MicBsHolder>() {

    private var listener: OnItemClickListener? = null
    private val imgsOff = mutableListOf(
        R.mipmap.mic_bs_ys_off,
        R.mipmap.mic_bs_kg_off,
        R.mipmap.mic_bs_wq_off,
        R.mipmap.mic_bs_live_off,
        R.mipmap.mic_bs_gs_off,
        R.mipmap.mic_bs_ll_off,
        R.mipmap.mic_bs_ww_off,
        R.mipmap.mic_bs_ns_off,
        R.mipmap.mic_bs_nans_off,
        R.mipmap.mic_bs_lx_off,
    )
    private val imgsOn = mutableListOf(
        R.mipmap.mic_bs_ys_on,
        R.mipmap.mic_bs_kg_on,
        R.mipmap.mic_bs_wq_on,
        R.mipmap.mic_bs_live_on,
        R.mipmap.mic_bs_gs_on,
        R.mipmap.mic_bs_ll_on,
        R.mipmap.mic_bs_ww_on,
        R.mipmap.mic_bs_ns_on,
        R.mipmap.mic_bs_nans_on,
        R.mipmap.mic_bs_lx_on,
    )
    /**
     * The array length sets the row count and indexes both image lists, so it must not exceed
     * their ten entries.
     */
    private val textArray = App.context.resources.getStringArray(R.array.mic_pk305_bs)
    /**
     * -1 matches no position, so nothing is highlighted until a selection is set.
     */
    private var currentMicBs = -1
    fun setCurrentMicBs(currentMicBs: Int) {
        // Stored as given with no range check; any value outside 0 until the row count leaves
        // every row off.
        this.currentMicBs = currentMicBs
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class MicBsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val micBsImg = itemView.findViewById<ImageView>(R.id.micBsImg)!!
        val micBsName = itemView.findViewById<TextView>(R.id.micBsName)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MicBsHolder {
        return MicBsHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.mic_bs_layout, parent, false)
        )
    }

    /**
     * The text color is set in both branches because a recycled view may still carry the highlight
     * color from an earlier bind.
     */
    override fun onBindViewHolder(holder: MicBsHolder, position: Int) {
        holder.micBsName.text = textArray[position]
        if (position == currentMicBs) {
            holder.micBsImg.setImageResource(imgsOn[position])
            holder.micBsName.setTextColor(Color.parseColor("#FF9630"))

        } else {
            holder.micBsImg.setImageResource(imgsOff[position])
            holder.micBsName.setTextColor(Color.BLACK)
        }
        holder.itemView.setOnClickListener {
            listener?.onItemClick(position)
            // Runs after the listener returns, so the tapped position replaces any selection the
            // listener made.
            setCurrentMicBs(position)
        }
    }

    override fun getItemCount(): Int {
        return textArray.size
    }
}
