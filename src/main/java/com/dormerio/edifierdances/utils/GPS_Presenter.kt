package com.dormerio.edifierdances.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat

/** Whether location (which Bluetooth LE scanning needs) is switched on. */
fun Context.isGpsOPen(): Boolean =
    LocationManagerCompat.isLocationEnabled(getSystemService(Context.LOCATION_SERVICE) as LocationManager)

/** Opens the system's location settings. */
fun Activity.openLocationActivity() {
    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}

/**
 * Tells listener whenever location is switched on or off, once per switch, until onDestroy.
 */
class GPS_Presenter(context: Context?, private val listener: GPS_Interface) {

    interface GPS_Interface {
        fun gpsSwitchState(gpsOpen: Boolean)
    }

    private var context: Context? = context?.applicationContext
    private var gpsOpen = gpsIsOpen(this.context)

    // One switch can bring several broadcasts (mode and each provider); only a change is reported.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val open = context.isGpsOPen()
            if (open != gpsOpen) {
                gpsOpen = open
                listener.gpsSwitchState(open)
            }
        }
    }

    init {
        val filter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        filter.addAction(LocationManager.MODE_CHANGED_ACTION)
        this.context?.registerReceiver(receiver, filter)
    }

    /** Stops listening; later calls do nothing. */
    fun onDestroy() {
        context?.unregisterReceiver(receiver)
        context = null
    }

    companion object {
        fun gpsIsOpen(context: Context?): Boolean = context?.isGpsOPen() ?: false
    }
}
