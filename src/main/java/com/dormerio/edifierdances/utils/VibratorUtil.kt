/*
 * Buzzes once for millis milliseconds at the default strength, returns quietly when the system
 * gives no vibrator, and picks the call the running Android version supports.
 */
package com.dormerio.edifierdances.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Short haptic feedback for taps and dial steps (needs android.permission.VIBRATE).
 */
object VibratorUtil {

    fun vibrator(context: Context, millis: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        // VibrationEffect exists only from API 26 (O); older versions take the bare duration
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(millis)
        }
    }
}
