/*
 * Drives page 1 of the special mode, the effects page, and checks three things: what each control
 * sends to the speaker object, what the hot list from the server and the OnLite favourites table
 * hold, and how the page follows messages the speaker sends back. Each test builds a new page
 * through effects() and reads its rows through item(). Results that arrive later, such as the
 * stored hot list, favourite rows or speaker fields, are awaited with until() before they are
 * asserted.
 */
package com.dormerio.edifierdances.ui.fragment.effects

import android.net.Uri
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.AtmosBean
import com.dormerio.edifierdances.pojo.AtmosBeanLite
import com.dormerio.edifierdances.ui.specialty.SpecialtyCase
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.file.ExternalFileManager
import com.dravetra.onlite.OnLiteFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The effects page of the special mode against the speaker and server stand-ins. */
class EffectsTest : SpecialtyCase() {
    /**
     * The pager is moved to 1 and settled before page(1) is read, so the effects page has laid out
     * its lists when item() looks for view holders.
     */
    private fun effects(): Fragment = open().also { it.setPager(1); settle(300) }.page(1)
    /**
     * The list defaults to fwRecyclerView. findViewHolderForAdapterPosition returns null for a row
     * that is not laid out, so the !! fails the test instead of clicking nothing.
     */
    private fun Fragment.item(i: Int, id: Int = R.id.fwRecyclerView) = v<RecyclerView>(id).findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * Reads the name of each row from 0 to itemCount - 1. Every position must be bound, or item()
     * throws.
     */
    private fun Fragment.titles() = (0 until v<RecyclerView>(R.id.fwRecyclerView).adapter!!.itemCount).map { item(it).findViewById<TextView>(R.id.fwName)!!.text.toString() }
    /**
     * The hot list comes from the server later and is cached under "atmos". This waits until that
     * key is no longer null.
     */
    private fun hotList() = until { SharedPreferencesManger.getList<AtmosBean>("atmos") != null }
    /**
     * Reads every AtmosBeanLite row the favourites table holds.
     */
    private fun favourites() = OnLiteFactory.create(AtmosBeanLite::class.java).select()

    /** GifDrawable's native library does not load on this host: its first use throws here. */
    private fun runPastGif(done: () -> Boolean) = try {
        // If the wait ends without touching the GIF, one more 100 ms run lets pending work start.
        // A LinkageError thrown by that run or inside until() is caught below.
        until(done)
        phone.run(100)
    } catch (e: LinkageError) {
        // After the error, the wait resumes with the same condition, so the outcome rests on the
        // condition and not on decoding the animation.
        until(done)
    }

    @Test
    fun theVoicePresetsOrWithoutVoicesTheEqPresetsGoToTheSpeaker() {
        // Row 4 of the voice presets list. The speaker's micEffect is then expected to be 5.
        effects().item(4, R.id.micBsRecyclerView).performClick()
        phone.run(100)
        assertEquals(5, speaker.micEffect)
        phone.top()!!.finish()
        // The page is closed first, so the page built next reads the capability that was zeroed.
        // The same list then shows the EQ presets under the music effects title.
        speaker.capabilities[20] = 0
        val e = effects()
        assertEquals(e.getString(R.string.music_effects), e.v<TextView>(R.id.eqTitTv).text)
        e.item(1, R.id.micBsRecyclerView).performClick()
        phone.run(100)
        assertEquals(9, speaker.eq)
    }

    @Test
    fun theFiveTogglesSwitchTheSpeakerAndFollowItsEchoes() {
        val e = effects()
        val ids = listOf(R.id.undersongBt, R.id.micFristBt, R.id.muMicBt, R.id.muAccompanyBt, R.id.muNoiseBt)
        // All five toggles start off, so one tap each must set every speaker flag and select every
        // view.
        ids.forEach { e.tap(it) }
        assertEquals(List(5) { true }, listOf(speaker.underSong, speaker.micFirst, speaker.micMute, speaker.accompanyMute, speaker.denoise))
        assertEquals(List(5) { true }, ids.map { e.v<View>(it).isSelected })
        // A speaker message with value 0 must deselect the mic-mute toggle, which shows that the
        // view follows the speaker and not only its own taps.
        speaker.send(0x03, 0xAB, 0)
        phone.run(100)
        assertEquals(false, e.v<View>(R.id.muMicBt).isSelected)
    }

    @Test
    fun aBuiltInAmbientSoundGoesToTheSpeakerAndItsAnimationIsFetched() {
        // The local path is resolved before the click. File.length() stays 0 until the download
        // has written the file.
        val gif = File(ExternalFileManager.get().getExternalAtmosByName("atmos_welcome_anim.gif"))
        effects().item(0).performClick()
        runPastGif { gif.length() > 0 }
        assertEquals(1, speaker.ambient)
        assertNotNull(phone.top()!!.findViewById(R.id.atmosIV)) // the popup (its GIF is not decoded here)
        // Comparing sizes with the server's copy on the host shows the whole file was saved.
        assertEquals(File("stubs/host-data/media/uploads/atmos_img/welcome_anim.gif").length(), gif.length())
    }

    @Test
    fun theHotListKeepsThePublishedItemsAndLongPressesAddAndRemoveFavourites() {
        var e = effects()
        hotList()
        assertEquals(listOf(1, 2), SharedPreferencesManger.getList<AtmosBean>("atmos")!!.map { it.id })
        e.tap(R.id.hotRb)
        assertEquals(listOf("欢呼", "掌声"), e.titles())
        // A long press on a row that is not yet a favourite offers to add it.
        e.item(0).performLongClick()
        assertEquals(e.getString(R.string.add_favor), popup(R.id.title))
        phone.tap(R.id.confirm_btn)
        until { favourites().isNotEmpty() }
        // The stored favourite keeps the id and publish flag of the hot-list item.
        assertEquals(listOf(1 to true), favourites().map { it.id to it.publish })

        phone.top()!!.finish() // a new screen knows the favourite before its tab is opened
        e = effects()
        e.tap(R.id.hotRb)
        e.item(0).performLongClick()
        assertEquals(e.getString(R.string.remove_favor), popup(R.id.title))
        // Cancel leaves the favourite in place, so the favourites tab below still lists it.
        phone.tap(R.id.cancel_btn)
        e.tap(R.id.favorRb)
        assertEquals(listOf("欢呼"), e.titles())
        e.item(0).performLongClick()
        phone.tap(R.id.confirm_btn)
        // Confirming removal empties the list, and the page shows its empty view.
        until { e.v<View>(R.id.emptyLL).visibility == View.VISIBLE }
        assertEquals(listOf<AtmosBean>(), favourites())
    }

    @Test
    fun anItemPlaysItsSoundAndTellsTheSpeakerWhenItStartsAndEnds() {
        val played = mutableListOf<DataSource>()
        // Records every data source given to the media player. The 1000 ms duration lets playback
        // finish so its end is reported.
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
        val e = effects()
        hotList()
        e.tap(R.id.hotRb)
        e.item(1).performClick()
        // phoneAudio is 0 while the sound plays and 1 once it ends, as the asserts below expect.
        runPastGif { speaker.phoneAudio == 0 }
        val link = Uri.parse("https://admin-app.vendor.example/vendor_provider/public/files/atmos_2.wav")
        assertEquals(listOf(DataSource.toDataSource(RuntimeEnvironment.getApplication(), link)), played)
        assertEquals(0, speaker.phoneAudio)
        runPastGif { speaker.phoneAudio == 1 }
        assertEquals(1, speaker.phoneAudio) // at its end
    }

    @Test
    fun theListTabsShowOnlyOnTheBluetoothInput() {
        // The input is set before the page is built, so the list tabs start hidden.
        speaker.input = 2
        val e = effects()
        assertEquals(View.GONE, e.v<View>(R.id.fwRg).visibility)
        speaker.send(0x05, 0xAA, 1)
        phone.run(100)
        assertEquals(View.VISIBLE, e.v<View>(R.id.fwRg).visibility)
        e.tap(R.id.hotRb)
        // A message with value 3 hides the tabs again. The page then falls back to the common tab,
        // whose list has 10 items.
        speaker.send(0x05, 0xAA, 3)
        phone.run(100)
        assertEquals(View.GONE, e.v<View>(R.id.fwRg).visibility)
        assertEquals(true, e.v<RadioButton>(R.id.commonRb).isChecked)
        assertEquals(10, e.v<RecyclerView>(R.id.fwRecyclerView).adapter!!.itemCount)
    }
}
