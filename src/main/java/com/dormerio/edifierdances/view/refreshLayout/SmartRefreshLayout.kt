package com.dormerio.edifierdances.view.refreshLayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.dormerio.edifierdances.view.refreshLayout.constant.RefreshState

/**
 * Pull-to-refresh around one content view (its child in the layout). Pulling down while the content
 * is at its top moves it down over a spinner header; let go past [threshold] and the listener is
 * called and the header stays, in [RefreshState.Refreshing], until [finishRefresh].
 */
class SmartRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun interface OnRefreshListener {
        fun onRefresh(layout: SmartRefreshLayout)
    }

    var state = RefreshState.None
        private set

    private var listener: OnRefreshListener? = null
    private val density = resources.displayMetrics.density
    private val threshold = 64 * density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val header = ProgressBar(context).apply { visibility = INVISIBLE }
    private var startY = 0f

    init {
        val size = (40 * density).toInt()
        // Added first, so the content is drawn over it and shows it only when moved down.
        addView(header, LayoutParams(size, size, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = ((threshold - size) / 2).toInt()
        })
    }

    private val content: View get() = getChildAt(childCount - 1)

    fun setOnRefreshListener(listener: OnRefreshListener) {
        this.listener = listener
    }

    fun finishRefresh() {
        state = RefreshState.None
        moveContent(0f)
    }

    private fun moveContent(y: Float) {
        content.translationY = y
        header.visibility = if (y > 0) VISIBLE else INVISIBLE
    }

    private fun canScrollUp(v: View): Boolean = v.canScrollVertically(-1) ||
            v is ViewGroup && (0 until v.childCount).any { canScrollUp(v.getChildAt(it)) }

    /** Starts a pull when the finger went down by more than the touch slop over content at its top. */
    private fun startPull(e: MotionEvent) {
        if (state == RefreshState.None && e.y - startY > slop && !canScrollUp(content)) {
            state = RefreshState.PullDownToRefresh
            startY = e.y
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = e.y
            MotionEvent.ACTION_MOVE -> startPull(e)
        }
        return state == RefreshState.PullDownToRefresh
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = e.y
            MotionEvent.ACTION_MOVE ->
                if (state == RefreshState.PullDownToRefresh)
                    moveContent(((e.y - startY) / 2).coerceIn(0f, threshold * 2))
                else startPull(e)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                if (state == RefreshState.PullDownToRefresh) {
                    if (content.translationY >= threshold) {
                        state = RefreshState.Refreshing
                        moveContent(threshold)
                        listener?.onRefresh(this)
                    } else finishRefresh()
                }
        }
        return true
    }
}
