package com.dormerio.edifierdances.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * One line of text that scrolls sideways, over and over, when it is too long for its width.
 */
class TextViewSlide @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
        // A marquee runs only in a selected (or focused) view.
        isSelected = true
    }
}
