package com.dormerio.edifierdances.view

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

object StatusBarTool {

    /**
     * Full-screen look: a transparent status bar with the activity's content drawn under it.
     */
    fun setTranslucentAutoBar(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * An empty view as tall as the status bar, to keep a page's content out from under it.
     */
    fun createStatusBarView2(activity: Activity): View {
        val res = activity.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return View(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (id > 0) res.getDimensionPixelSize(id) else 0
            )
        }
    }
}
