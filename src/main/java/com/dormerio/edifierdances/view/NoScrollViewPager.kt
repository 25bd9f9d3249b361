/*
 * A ViewPager that takes no swipes: both touch hooks return false, so pages change only through
 * setCurrentItem, using the animation flag from setAnimation, which starts off.
 */
package com.dormerio.edifierdances.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NoScrollViewPager : ViewPager {
    /**
     * The !! throws if the context is null.
     */
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    private var animationSwitch = false
    override fun setCurrentItem(item: Int) {
        // true 有动画  false:无动画
        super.setCurrentItem(item, animationSwitch)
    }

    //setCurrentItem 时 是否显示切换动画
    fun setAnimation(b: Boolean) {
        animationSwitch = b
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // 禁掉滑动事件
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // 禁掉触摸事件
        return false
    }
}
