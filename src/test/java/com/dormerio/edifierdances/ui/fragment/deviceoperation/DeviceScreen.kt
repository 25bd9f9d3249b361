package com.dormerio.edifierdances.ui.fragment.deviceoperation

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.SpeakerApp
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.ui.fragment.device.DeviceNewFragment
import com.dormerio.edifierdances.ui.fragment.series.SeriesProductActivity
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** What the device tab's tests share: the phone with the speaker, and the way to the device screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpeakerApp::class)
abstract class DeviceScreen {
    protected val phone = Phone()
    protected val manual = "https://admin-app.vendor.example/vendor_provider/public/files/manual_m1.html"

    @After
    fun close() {
        phone.close()
        EventBus.getDefault().removeAllStickyEvents()
        StandInServer.get().start().catalogue.restore()
    }

    protected fun speaker() = (RuntimeEnvironment.getApplication() as SpeakerApp).speaker

    protected fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    protected fun text(id: Int) = phone.top()!!.findViewById<TextView>(id)!!

    /** The device tab's child: the series list, then the device screen. */
    protected fun tab() = phone.stack.map { it.get() }.filterIsInstance<MainActivity>().single()
        .supportFragmentManager.fragments.first { it is DeviceNewFragment }.childFragmentManager.fragments.single()

    /** Launches as a returning user; the tab connects the speaker and opens the product page. */
    protected fun productPage(): SeriesProductActivity {
        StandInServer.get().start()
        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
        phone.launch()
        return phone.runUntil(SeriesProductActivity::class.java, 8000)!!
    }

    /** The product page, then back to the device screen. */
    protected fun open(): DeviceOperationFragment {
        productPage().finish()
        phone.run(2500)
        return tab() as DeviceOperationFragment
    }

    /** Turns a knob with a slow drag, up (steps > 0) or down, 13 frames (26 px) a step. */
    protected fun turn(knob: View, steps: Int) {
        val t = SystemClock.uptimeMillis()
        var y = 500f
        fun send(action: Int, i: Int) = knob.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, action, 100f, y, 0))
        send(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..Math.abs(steps) * 2) {
            y -= (if (i % 2 == 1) 16f else 10f) * Integer.signum(steps)
            send(MotionEvent.ACTION_MOVE, i)
        }
        send(MotionEvent.ACTION_UP, Math.abs(steps) * 2 + 1)
        phone.run(200)
    }
}
