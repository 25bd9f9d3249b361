/*
 * Shows an untitled dialog with the pop_waiting layout on a see-through window, sized 100 dp
 * square.
 */
package com.dormerio.edifierdances.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import com.dormerio.edifierdances.R

/**
 * Waiting dialog: the pop_waiting spinner in a small square.
 */
class ProgressGifDialog @JvmOverloads constructor(context: Context, theme: Int = 0) :
    Dialog(context, theme) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pop_waiting)
        // Converts 100 dp to pixels: at density 2.0 the window is 200 × 200 px.
        val size = (100 * context.resources.displayMetrics.density).toInt()
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(size, size)
        }
    }
}
