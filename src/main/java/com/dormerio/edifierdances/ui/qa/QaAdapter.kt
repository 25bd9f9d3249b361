/*
 * Builds an accordion list of numbered questions from two string-array resources, with at most one
 * answer expanded at a time. The adapter keeps a single expanded index. Each header click changes
 * that index and rebinds every row, so binding alone decides whether a row looks open or closed.
 */
package com.dormerio.edifierdances.ui.qa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R

class QaAdapter :RecyclerView.Adapter<QaAdapter.QaHolder>() {
    /**
     * Questions and answers are paired by index, so the answer array must hold at least as many
     * entries as this one or binding throws.
     */
    private val qList = App.context.resources.getStringArray(R.array.q)
    private val aList = App.context.resources.getStringArray(R.array.a)

    // Position of the expanded answer, -1 when all are collapsed
    private var open = -1

    class QaHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        val qaTitTv = itemView.findViewById<TextView>(R.id.qaTitTv)!!
        val aTextView = itemView.findViewById<TextView>(R.id.aTextView)!!
        val qaArrowsIv = itemView.findViewById<ImageView>(R.id.qaArrowsIv)!!
        val qaBgLayout = itemView.findViewById<LinearLayout>(R.id.qaBgLayout)!!
        val qaTitLayout = itemView.findViewById<LinearLayout>(R.id.qaTitLayout)!!

    }

    /**
     * The row count follows the question array only.
     */
    override fun getItemCount() = qList.size

    override  fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QaHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.qa_item_layout,parent,false)
        return QaHolder(itemView)
    }

    override  fun onBindViewHolder(holder: QaHolder, position: Int) {
        // Numbering is 1-based: position 0 with question "X" shows "1、X".
        holder.qaTitTv.text = (position+1).toString() + "、" +qList[position]
        holder.aTextView.text = aList[position]

        if(position==open){
            holder.qaBgLayout.setBackgroundResource(R.mipmap.qa_bg_on)
            holder.qaArrowsIv.setImageResource(R.mipmap.qa_arrows_on)
            holder.aTextView.visibility = View.VISIBLE
        }else{
            holder.qaBgLayout.setBackgroundResource(R.mipmap.qa_bg_off)
            holder.qaArrowsIv.setImageResource(R.mipmap.qa_arrows_off)
            holder.aTextView.visibility = View.GONE
        }

        // Clicking the open row collapses it; clicking any other row moves the single open index
        // there, and the full refresh closes the previously open row.
        holder.qaTitLayout.setOnClickListener {
            if (open==position){
                open = -1
                notifyDataSetChanged()
            }else{
                open = position
                notifyDataSetChanged()
            }
        }
    }

}
