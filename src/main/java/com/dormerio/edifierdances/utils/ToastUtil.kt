package com.dormerio.edifierdances.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Toasts that can be asked for from any thread: each is posted to the main looper and appears once
 * the current main-thread work is done.
 */
object ToastUtil {

    /** duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    @JvmStatic
    fun showMessage(context: Context?, msg: String?, duration: Int) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, duration).show() }
    }

    @JvmStatic
    fun showMessageShort(context: Context?, msg: String?) = showMessage(context, msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showMessageLong(context: Context?, msg: String?) = showMessage(context, msg, Toast.LENGTH_LONG)
}
