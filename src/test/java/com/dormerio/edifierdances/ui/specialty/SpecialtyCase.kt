package com.dormerio.edifierdances.ui.specialty

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.host.Phone
import com.dormerio.edifierdances.host.SpeakerApp
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.pojo.bus.EventBusReceiveData
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Base of the special mode's tests. open() is the short way in (SpecialtyActivityTest goes the whole
 * way): the app started with the speaker, which is connected and its capability and value blocks
 * read as the device tab does, then SpecialtyActivity started as the device screen's button does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SpeakerApp::class)
abstract class SpecialtyCase {
    val phone = Phone()
    val speaker get() = (RuntimeEnvironment.getApplication() as SpeakerApp).speaker

    @Before
    fun server() {
        StandInServer.get().start()
    }

    @After
    fun close() {
        phone.close()
        EventBus.getDefault().removeAllStickyEvents()
    }

    private fun ask(cmd: ByteArray): ByteArray {
        App.thiz.writeData(cmd)
        shadowOf(Looper.getMainLooper()).idle()
        val f = EventBus.getDefault().getStickyEvent(EventBusReceiveData::class.java).buf!!
        return f.copyOfRange(5, f.size - 1)
    }

    fun open(): SpecialtyActivity {
        if (!speaker.isNotifying) App.thiz.findAndConnectDevice()
        shadowOf(Looper.getMainLooper()).idle()
        DeviceDynamicInfo.setDynamicInfo(ask(CmdBean.deviceFun))
        DeviceCurrentValue.setCurrentValue(ask(CmdBean.paramInfo))
        val app = RuntimeEnvironment.getApplication()
        app.startActivity(Intent(app, SpecialtyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        phone.run(50)
        settle(300)
        return phone.top() as SpecialtyActivity
    }

    /** Lets ms of the app's clock pass at once (its delayed steps), then runs briefly. */
    fun settle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        phone.run(50)
    }

    /** Runs the app until ok holds (network answers), at most 10 s. */
    fun until(ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!ok() && System.currentTimeMillis() < end) phone.run(50)
    }

    /** 0 toning, 1 effects (FragmentStateAdapter tags its pages f0, f1). */
    fun SpecialtyActivity.page(i: Int): Fragment = supportFragmentManager.findFragmentByTag("f$i")!!

    fun <T : View> Fragment.v(id: Int): T = requireView().findViewById<T>(id)!!

    fun Fragment.tap(id: Int) = v<View>(id).performClick().also { phone.run(100) }

    fun popup(id: Int) = phone.top()!!.window.decorView.findViewById<android.widget.TextView>(id)!!.text.toString()

    /** A finger goes down at y0, moves to each of ys 100 ms apart (no fling), and lifts. */
    fun View.drag(y0: Float, vararg ys: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y0, 0))
        ys.forEachIndexed { i, y -> dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * (i + 1), MotionEvent.ACTION_MOVE, 10f, y, 0)) }
        dispatchTouchEvent(MotionEvent.obtain(t, t + 100L * (ys.size + 1), MotionEvent.ACTION_UP, 10f, ys.lastOrNull() ?: y0, 0))
        phone.run(100)
    }
}
