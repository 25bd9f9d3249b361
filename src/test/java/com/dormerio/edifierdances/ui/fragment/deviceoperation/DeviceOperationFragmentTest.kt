/*
 * Robolectric tests of the device screen opened by open(). Through the simulated speaker they
 * check that taps and knob turns reach it, and that its reports reach the views and
 * DeviceCurrentValue. Each test starts from open() and reads views from phone.top(), the activity
 * on top. A report from the speaker is followed by phone.run before the views are checked. The
 * last test also feeds accelerometer events to the screen's sensorListener and follows the
 * activities it starts.
 */
package com.dormerio.edifierdances.ui.fragment.deviceoperation

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.EncryptedSpeakerApp
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.ui.setting.SettingActivity
import com.dormerio.edifierdances.ui.specialty.SpecialtyActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.view.RollButton
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** The device screen: knobs, inputs, playback, TWS, the speaker's reports, EQ sync, the screens it opens. */
class DeviceOperationFragmentTest : DeviceScreen() {

    /**
     * The !! fails the test when there is no top activity or the view is missing.
     */
    private fun visibility(id: Int) = phone.top()!!.findViewById<View>(id)!!.visibility

    @Test
    fun knobsInputsAndPlaybackChangeTheSpeaker() {
        val screen = open().requireView()
        // the knobs are on the first screen: the battery bar above them keeps its own small height
        val musicKnob = screen.findViewById<View>(R.id.musicVolRollButton)!!
        val at = IntArray(2).also { musicKnob.getLocationInWindow(it) }
        // The knob must lie fully inside the window's height, so it shows without scrolling.
        assertTrue(at[1] >= 0 && at[1] + musicKnob.height <= phone.top()!!.window.decorView.height)
        fun knob(id: Int, steps: Int) = turn(screen.findViewById<View>(id)!!, steps)
        knob(R.id.musicVolRollButton, 2)
        assertEquals(52, speaker().musicVol)
        knob(R.id.musicVolRollButton, -2)
        assertTrue(speaker().musicVol < 52)
        knob(R.id.micVolMainRollButton, 2)
        // Two steps on the main mic knob give 62, and one more on micVolRollButton gives 63, so
        // both knobs drive the same micVol.
        assertEquals(62, speaker().micVol)
        knob(R.id.micVolRollButton, 1)
        assertEquals(63, speaker().micVol)
        knob(R.id.micVolSlaveRollButton, 2)
        assertEquals(2, speaker().slaveMicVol)

        // Ends on inputBt, so the input is 1 when TF is disabled below, and the refused TF tap
        // leaves it at 1.
        for ((id, input) in listOf(R.id.inputTF to 2, R.id.inputLinein to 3, R.id.inputUsb to 4, R.id.inputBt to 1)) {
            phone.tap(id)
            assertEquals(input, speaker().input)
            assertTrue(text(id).isSelected)
        }
        speaker().setInputAvailable(2, false)
        phone.run(100)
        phone.tap(R.id.inputTF)
        assertEquals(1, speaker().input)
        assertEquals(string(R.string.input_tf_disable_tip), ShadowToast.getTextOfLatestToast())

        phone.tap(R.id.nextBt)
        phone.tap(R.id.nextBt)
        phone.tap(R.id.preBt)
        // Two nexts and one previous leave track 1.
        assertEquals(1, speaker().track)
        phone.tap(R.id.playPauseBt)
        // The first tap pauses (playState 0) and shows pauseAnimView; the second sets playState
        // back to 1.
        assertEquals(0, speaker().playState)
        assertEquals(View.VISIBLE, visibility(R.id.pauseAnimView))
        phone.tap(R.id.playPauseBt)
        assertEquals(1, speaker().playState)
    }

    @Test
    @Config(application = EncryptedSpeakerApp::class)
    fun anEncryptingSpeakerGetsTheValueTheKnobShows() {
        val knob = open().requireView().findViewById<RollButton>(R.id.micVolRollButton)!!
        turn(knob, 2)
        // With encryption, the knob's progress and the speaker's value still agree at 62.
        assertEquals(listOf(62, 62), listOf(knob.progress, speaker().micVol))
    }

    @Test
    fun reportsAreShownTheEqIsSyncedAndTwsPairingCancelled() {
        // Includes a negative last value, so the check shows a sign survives from preferences to
        // the speaker on open().
        SharedPreferencesManger.putList("music_eq", listOf(1, 2, 3, 4, 5, 6, 7, 8, -9))
        open()
        assertArrayEquals(intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, -9), speaker().musicEq)
        assertEquals(listOf("M1", "80%"), listOf(R.id.deviceName, R.id.batteryTV).map { text(it).text.toString() })
        // the speaker's firmware 1.0.2 is older than the product's last, 1.0.3: the update popup
        assertNotNull(phone.top()!!.findViewById<View>(R.id.updateBt))

        speaker().setBattery(40)
        speaker().send(0x01, 0xA1, 2, 30)
        speaker().album = "Album"
        speaker().sendSongInfo()
        speaker().send(0x0A, 0xAB, 1, 7)
        phone.run(100)
        assertEquals("40%", text(R.id.batteryTV).text)
        // The two raw reports come out as currentMusicVol 30 and twsMicVolSlave 7.
        assertEquals(listOf(30, 7), listOf(DeviceCurrentValue.currentMusicVol, DeviceCurrentValue.twsMicVolSlave))
        assertEquals("Album", DeviceCurrentValue.musicAlbum)

        speaker().twsPaired = true
        speaker().send(0x05, 0xAB, 0)
        phone.run(100)
        // While paired, the TWS controls replace the input row; unpairing through the confirm
        // dialog swaps them back.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(visibility(R.id.twsControlLL), visibility(R.id.inputLL)))
        phone.tap(R.id.unPairTWSTv)
        phone.tap(R.id.confirm_btn)
        assertFalse(speaker().twsPaired)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(visibility(R.id.twsControlLL), visibility(R.id.inputLL)))
    }

    @Test
    fun theSpecialButtonTheTiltAndSettingsOpenTheirScreens() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // Added before open(), so the accelerometer exists when the screen registers its listener.
        sensors.addSensor(accelerometer)
        val screen = open()
        fun back() {
            phone.run(500)
            phone.top()!!.finish()
            phone.run(100)
        }
        val now = SystemClock.uptimeMillis()
        // A bare ACTION_DOWN with no ACTION_UP is enough to open the screen.
        phone.top()!!.findViewById<View>(R.id.specialBt)!!.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        phone.run(100)
        assertTrue(phone.top() is SpecialtyActivity)
        back()

        fun tilt(x: Float) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, 8f, 0f)).build())
            phone.run(100)
        }
        // A tilt with x = 1 leaves the screen in place; x = -5.5 opens SpecialtyActivity.
        tilt(1f)
        assertFalse(phone.top() is SpecialtyActivity)
        tilt(-5.5f)
        assertTrue(phone.top() is SpecialtyActivity)
        // The listener is off while SpecialtyActivity is on top and is registered again after
        // back().
        assertFalse(sensors.hasListener(screen.sensorListener))
        back()
        assertTrue(sensors.hasListener(screen.sensorListener))

        phone.tap(R.id.settingBt)
        assertTrue(phone.top() is SettingActivity)
    }
}
