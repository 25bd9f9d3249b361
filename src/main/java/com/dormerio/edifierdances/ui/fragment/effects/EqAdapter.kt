/*
 * Shows a fixed set of equalizer presets as RecyclerView rows, each with a name from a string
 * resource array and an on or off image, and lights up the selected row. Selection arrives from
 * outside as a device value that eqToPosition turns into a list position. A click arrives as a
 * list position, which is reported to the listener and highlighted locally. Both paths end in a
 * full rebind, so only one row shows the on image at a time.
 */
package com.dormerio.edifierdances.ui.fragment.effects

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R

class EqAdapter : RecyclerView.Adapter<EqAdapter.EqHolder>() {
    companion object {
        // list position -> device eq value
        val positionToEq = mapOf(0 to 8,
            1 to 9,
            2 to 6,
            3 to 2)
        // device eq value -> list position
        val eqToPosition = mapOf(8 to 0,
            9 to 1,
            6 to 2,
            2 to 3)
    }

    private var listener: OnItemClickListener? = null
    private val imgsOff =
        mutableListOf(R.mipmap.eq_ys_off, R.mipmap.eq_k_off, R.mipmap.eq_wq_off, R.mipmap.eq_lx_off)
    private val imgsOn =
        mutableListOf(R.mipmap.eq_ys_on, R.mipmap.eq_k_on, R.mipmap.eq_wq_on, R.mipmap.eq_lx_on)
    /**
     * The array length sets the row count, and each position also indexes imgsOff and imgsOn, so
     * it must not exceed their four entries.
     */
    private val textArray = App.context.resources.getStringArray(R.array.eq_a38)
    /**
     * Nullable because a device value missing from eqToPosition maps to null; both null and -1
     * leave every row off.
     */
    private var currentEq: Int? = -1
    fun setCurrentEq(currentEq: Int) {
        // A device value of 9 becomes position 1; a value missing from the map, such as 5, becomes
        // null and leaves every row off.
        this.currentEq = eqToPosition[currentEq]
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    class EqHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val eqImg = itemView.findViewById<ImageView>(R.id.eqImg)!!
        val eqName = itemView.findViewById<TextView>(R.id.eqName)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EqHolder {
        return EqHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.eq_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: EqHolder, position: Int) {
        holder.eqName.text = textArray[position]
        if (currentEq == null || position != currentEq)
            holder.eqImg.setImageResource(imgsOff[position])
        else
            holder.eqImg.setImageResource(imgsOn[position])
        holder.itemView.setOnClickListener {
            // Receives the list position; positionToEq turns it back into the device value, e.g. 1
            // becomes 9.
            listener?.onItemClick(position)
            // This is already a list position, so it is stored without mapping. It runs after the
            // listener, so it replaces any selection the listener set through setCurrentEq.
            currentEq = position
            // Rebinds every row so the previously selected row switches back to its off image.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return textArray.size
    }
}
