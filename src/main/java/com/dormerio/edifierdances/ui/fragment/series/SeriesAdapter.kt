/*
 * Binds each Series to a row that shows its image, loaded through Glide, and its localized name.
 * setCurrentItem marks one position and rebinds the rows. When the marked row is bound, a scale
 * animation runs on its view. When that animation ends, the holder, item and position are passed
 * to the listener given to setAnimationEndListener, if one is set.
 */
package com.dormerio.edifierdances.ui.fragment.series

import android.content.Context
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.Series
import com.dormerio.edifierdances.ui.BaseRecyclerAdapter
import com.dormerio.edifierdances.utils.startScaleAnimation

class SeriesAdapter (val context: Context?, val data: List<Series>?) : BaseRecyclerAdapter<Series>(context) {

    init {
        // The one row layout is registered under view type 0.
        putItemLayoutId(0, R.layout.series_item_layout)
        setData(data)
    }

    /**
     * -1 matches no row, so nothing animates until setCurrentItem is given a real position.
     */
    private var currentItem = -1

    fun setCurrentItem(position: Int) {
        currentItem = position
        // Every call rebinds the rows, so the marked row animates again even if the position is
        // unchanged.
        notifyDataSetChanged()
    }

    fun setAnimationEndListener(animationEndListener: AnimationEndListener<Series>) {
        this.animationEndListener = animationEndListener
    }

    private var animationEndListener: AnimationEndListener<Series>? = null

    override fun onBind(holder: ViewHolder?, item: Series, position: Int) {


        holder?.run {
            val img = getView( R.id.seriesImg ) as ImageView?
            val name = getView( R.id.seriesText ) as TextView?
            img?.run {
                // context!! throws if the adapter was built with a null context.
                Glide.with(this@SeriesAdapter.context!!).load(item.img).into(this)
            }
            name?.run {
                text = item.localName()
            }
            // Each rebind of the marked row, such as scrolling back to it, restarts the animation
            // and fires the listener again.
            if (position == currentItem) {
                itemView.startScaleAnimation(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        animationEndListener?.onAnimationEnd(this@run, item, position)
                    }

                    override fun onAnimationStart(animation: Animation?) {
                    }

                })
            }

        }

    }

}
