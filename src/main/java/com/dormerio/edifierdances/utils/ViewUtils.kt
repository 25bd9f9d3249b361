package com.dormerio.edifierdances.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager

/** Hides the soft keyboard of the activity's window. */
fun hideSoftInput(activity: Activity) {
    val view = activity.currentFocus ?: activity.window.decorView
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

/** Grows the view by a tenth around its centre and back (0.6 s); listener hears the end. */
fun View.startScaleAnimation(listener: Animation.AnimationListener) {
    val animation = ScaleAnimation(
        1f, 1.1f, 1f, 1.1f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    )
    animation.duration = 300
    animation.repeatCount = 1
    animation.repeatMode = Animation.REVERSE
    animation.setAnimationListener(listener)
    startAnimation(animation)
}
