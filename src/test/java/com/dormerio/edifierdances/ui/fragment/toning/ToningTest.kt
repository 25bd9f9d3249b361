/*
 * Tests the toning page, page 0 of the special mode, against the speaker object from
 * SpecialtyCase. Speaker fields are set before toning(), so the page reads them when it is built,
 * and speaker.send later plays messages back from the speaker. toning() settles for 500 ms so that
 * the EQ pages inside its ViewPager2 exist. bar() finds those pages by the "f" plus position tags
 * that ViewPager2's fragment adapter gives them, and picks band 0 or 1.
 */
package com.dormerio.edifierdances.ui.fragment.toning

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.specialty.SpecialtyActivity
import com.dormerio.edifierdances.ui.specialty.SpecialtyCase
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.view.EQBar
import com.dormerio.edifierdances.view.RollButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The toning page of the special mode against the speaker stand-in. */
class ToningTest : SpecialtyCase() {
    private fun toning(): Fragment = open().page(0).also { settle(500) } // EQ pages come after 200 ms

    private fun Fragment.bar(page: Int, band: Int): EQBar =
        childFragmentManager.findFragmentByTag("f$page")!!.v(listOf(R.id.eqBar1, R.id.eqBar2)[band])

    @Test
    fun theKnobsShowTheSpeakersRangesAndValuesAndDraggingSetsThem() {
        speaker.capabilities[3] = 0 // no EQ group: the delay knob follows the voice
        // Capability 21 is expected as the mic knob's maximum, 80.
        speaker.capabilities[21] = 80
        speaker.micEffect = 5
        speaker.musicVol = 0
        val t = toning()
        val knobs = listOf(R.id.musicVolRollButton, R.id.micVolRollButton, R.id.micDelayVolRollButton).map { t.v<RollButton>(it) }
        assertEquals(listOf(100, 80, 100), knobs.map { it.max })
        // Music shows the musicVol of 0; the mic and delay values are read from the speaker's
        // other fields.
        assertEquals(listOf(0, 60, 30), knobs.map { it.progress })
        assertFalse(knobs[2].isSelfEnabled)
        knobs[0].drag(300f, 284f, 268f, 252f, 236f, 220f) // 40 frames up: three steps
        // Three steps up from 0 give 3.
        assertEquals(3, speaker.musicVol)
        // Speaker messages set the mic knob to 40 and select a voice under which the delay knob
        // becomes enabled.
        speaker.send(0x0A, 0xA4, 40)
        speaker.send(0x03, 0xA8, 3)
        phone.run(100)
        assertEquals(40, knobs[1].progress)
        assertTrue(knobs[2].isSelfEnabled)
    }

    @Test
    fun leavingBeforeTheEqPagesAreBuiltEndsCleanly() {
        // The application is kept so a new activity can be started after the screen is gone.
        val app = open().application
        phone.top()!!.finish()
        phone.run(100)
        app.startActivity(Intent(app, SpecialtyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        phone.run(50) // the EQ pages come 200 ms after the page's view
        // The new screen is finished before its EQ pages are built. After 300 ms, past that 200 ms
        // build, no special screen may be on top.
        phone.top()!!.finish()
        phone.run(300)
        assertFalse(phone.top() is SpecialtyActivity)
    }

    @Test
    fun playbackButtonsDriveTheSpeakerAndItsSongShows() {
        speaker.album = "Album"
        speaker.lyric = "Lyric"
        val t = toning()
        t.tap(R.id.nextToningBt)
        // Next moves to track 1, and the page shows the album and lyric.
        assertEquals(1, speaker.track)
        assertEquals("Album Lyric", "${t.v<TextView>(R.id.musicName).text} ${t.v<TextView>(R.id.musicLyric).text}")
        t.tap(R.id.playPauseToningBt)
        // Play/pause sets playState to 0 and deselects the button; previous returns to track 0 and
        // selects it again.
        assertEquals(0, speaker.playState)
        assertFalse(t.v<View>(R.id.playPauseToningBt).isSelected)
        t.tap(R.id.preToningBt)
        assertEquals(0, speaker.track)
        assertTrue(t.v<View>(R.id.playPauseToningBt).isSelected)
    }

    @Test
    fun resetEqAsksThenClearsTheSpeakerTheBarsAndTheSavedGains() {
        // Nine saved music gains, with band 0 at 5.
        SharedPreferencesManger.putList("music_eq", listOf(5, 0, 0, 0, 0, 0, 0, 0, 0))
        speaker.musicEq[0] = 5
        speaker.micEq[0] = 4
        val t = toning()
        t.tap(R.id.resetEq)
        // The reset asks first, and only confirm clears anything.
        assertEquals(t.getString(R.string.reset_eq_tip), popup(R.id.tipContent))
        phone.tap(R.id.confirm_btn)
        assertEquals(listOf(0, 0), listOf(speaker.musicEq[0], speaker.micEq[0]))
        // All nine saved gains are now 0.
        assertEquals(List(9) { 0 }, SharedPreferencesManger.getListNotNull("music_eq"))
        t.bar(0, 0).drag(50f) // a touch reports what the bar shows
        assertEquals(0, speaker.musicEq[0])
    }

    @Test
    fun eqTabsSwitchPagesAndEachBarMoveIsSentSavedAndShownAgain() {
        var t = toning()
        val pager = t.v<ViewPager2>(R.id.eqViewPager)
        // The mic tab moves the pager to page 1.
        t.tap(R.id.micRb)
        assertEquals(1, pager.currentItem)
        t.bar(1, 1).drag(50f, 0f)
        t.tap(R.id.musicRb)
        assertEquals(0, pager.currentItem)
        t.bar(0, 0).drag(50f, 10000f)
        // Dragging to 0 px gives +12 and dragging to 10000 px gives -12, so both ends of the range
        // are clamped.
        assertEquals(listOf(-12, 12), listOf(speaker.musicEq[0], speaker.micEq[1]))
        assertEquals(-12, SharedPreferencesManger.getListNotNull("music_eq")[0])
        assertEquals(12, SharedPreferencesManger.getListNotNull("mic_eq")[1])

        speaker.send(0x03, 0xA8, 5) // a voice without the mic EQ
        phone.run(100)
        assertEquals(View.GONE, t.v<View>(R.id.eqGroup).visibility)
        // With the EQ group hidden, the music tab is checked again.
        assertTrue(t.v<RadioButton>(R.id.musicRb).isChecked)

        phone.top()!!.finish()
        phone.run(100)
        speaker.musicEq[0] = 0
        t = toning()
        t.bar(0, 0).drag(50f)
        // The new page restores the saved -12 from preferences, so a touch sends it even though
        // the speaker was set to 0.
        assertEquals(-12, speaker.musicEq[0])
    }
}
