package com.dormerio.edifiernavigation.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Bottom navigation with its own page area: a row of tabs (icon above title) and, above it, the
 * fragment of the selected tab. Set up with the builder calls, then [build]. Pages are added once and
 * then only shown and hidden, so each keeps its view and state.
 */
class DormerioNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** A listener method that returns true has handled the tap: the current tab stays. */
    interface OnTabClickListener {
        fun onTabSelectEvent(view: View?, position: Int): Boolean
        fun onTabReSelectEvent(view: View?, position: Int): Boolean
    }

    private var titles = arrayOf<String>()
    private var normalIcons = IntArray(0)
    private var selectIcons = IntArray(0)
    private var normalColor = Color.GRAY
    private var selectColor = Color.BLACK
    private var fragments = listOf<Fragment>()
    private lateinit var manager: FragmentManager
    private var listener: OnTabClickListener? = null
    private val pages = FrameLayout(context).apply { id = android.R.id.tabcontent }
    private val tabs = LinearLayout(context)
    private var current = -1

    init {
        orientation = VERTICAL
        addView(pages, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(tabs, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    fun titleItems(items: Array<String>) = apply { titles = items }
    fun normalTextColor(color: Int) = apply { normalColor = color }
    fun selectTextColor(color: Int) = apply { selectColor = color }
    fun normalIconItems(icons: IntArray) = apply { normalIcons = icons }
    fun selectIconItems(icons: IntArray) = apply { selectIcons = icons }
    fun navigationBackground(color: Int) = apply { tabs.setBackgroundColor(color) }
    fun fragmentList(list: List<Fragment>) = apply { fragments = list }
    fun fragmentManager(fm: FragmentManager) = apply { manager = fm }
    fun setOnTabClickListener(l: OnTabClickListener) = apply { listener = l }

    /** Pages change only by the tabs: swiping between them is not supported. */
    fun canScroll(scroll: Boolean) = apply { require(!scroll) }

    /** Every tab, the centre one too, is a plain page tab: a raised centre button is not supported. */
    fun centerAsFragment(asFragment: Boolean) = apply { require(!asFragment) }

    /** Makes the tabs and shows the first page. */
    fun build() {
        // Pages the manager brought back after the activity was re-created take the new ones' place.
        fragments = fragments.mapIndexed { i, f -> manager.findFragmentByTag(TAG + i) ?: f }
        val pad = (6 * resources.displayMetrics.density).toInt()
        tabs.removeAllViews()
        titles.forEachIndexed { i, title ->
            tabs.addView(TextView(context).apply {
                text = title
                textSize = 12f
                gravity = Gravity.CENTER
                setPadding(0, pad, 0, pad)
                setOnClickListener { click(it, i) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        select(0)
    }

    private fun click(tab: View, position: Int) {
        if (position == current) listener?.onTabReSelectEvent(tab, position)
        else if (listener?.onTabSelectEvent(tab, position) != true) select(position)
    }

    private fun select(position: Int) {
        val t = manager.beginTransaction()
        fragments.forEachIndexed { i, f -> if (i != position && f.isAdded) t.hide(f) }
        val f = fragments[position]
        if (f.isAdded) t.show(f) else t.add(pages.id, f, TAG + position)
        t.commitNow()
        current = position
        for (i in 0 until tabs.childCount) {
            val on = i == position
            (tabs.getChildAt(i) as TextView).apply {
                setTextColor(if (on) selectColor else normalColor)
                setCompoundDrawablesWithIntrinsicBounds(0, (if (on) selectIcons else normalIcons)[i], 0, 0)
            }
        }
    }

    private companion object {
        const val TAG = "navigationPage"
    }
}
