/*
 * Checks the firmware update popup on the device screen, using phone, open(), speaker(), text()
 * and string() from DeviceScreen, while StandInServer serves the download and collects statistics.
 * Each test taps updateBt and polls the otaTit title with runUntilTitle until the success, failure
 * or low-power text shows. Between steps it inspects the frames the speaker received and the bytes
 * it now holds.
 */
package com.dormerio.edifierdances.ui.ota

import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.ui.fragment.deviceoperation.DeviceScreen
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The firmware update the device screen offers: download, exchange with the speaker, statistics, errors. */
class OTAPopTest : DeviceScreen() {
    /**
     * The bytes the speaker must hold after a successful update, compared byte for byte.
     */
    private val firmware = Files.readAllBytes(Paths.get("stubs/host-data/files/fw_m1_v1.0.3.bin"))

    /**
     * Polls in 20 ms steps for up to 8000 ms of wall-clock time without asserting; runUntilTitle
     * asserts afterwards.
     */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!done() && System.currentTimeMillis() < end) phone.run(20)
    }

    private fun runUntilTitle(id: Int) {
        runUntil { text(R.id.otaTit).text == string(id) }
        assertEquals(string(id), text(R.id.otaTit).text)
    }

    @Test
    fun downloadsSendsTheFirmwareAndReportsTheUpgrade() {
        val statistics = StandInServer.get().catalogue.otaStatistics
        // Cleared first because the statistics list belongs to the shared server.
        statistics.clear()
        open()
        phone.tap(R.id.updateBt)
        runUntilTitle(R.string.ota_success_tit)
        assertArrayEquals(firmware, speaker().firmware)
        assertEquals(string(R.string.ota_success_complete), text(R.id.updateBt).text)
        runUntil { statistics.any { it["successfulUpgrade"] == "1" } }
        val done = statistics.single { it["successfulUpgrade"] == "1" }
        assertEquals(listOf("5C:C6:E9:12:34:56", "M1", "1.0.2", "1.0.3", "0"),
            listOf("mac", "earbudModel", "currentVersion", "targetVersion", "startUpgrade").map { done[it] })
        assertTrue(statistics.any { it["startUpgrade"] == "1" })
        phone.tap(R.id.updateBt)
        // Tapping the completion button closes the popup, so updateBt is gone.
        assertNull(phone.top()!!.findViewById<android.view.View>(R.id.updateBt))
    }

    @Test
    fun aFirmwareLinkTheServerDoesNotHaveFailsTheDownload() {
        val missing = "https://admin-app.vendor.example/vendor_provider/public/files/fw_m1_v9.bin"
        // M1's only FirmwareVersion entry now points at a link the server does not have, so the
        // download fails and the button offers re_ota.
        StandInServer.get().catalogue.setProductField("M1", "FirmwareVersion",
            listOf(mapOf("id" to 2, "FirmwareVersionNo" to "1.0.3", "FirmwareLink" to missing)))
        open()
        phone.tap(R.id.updateBt)
        runUntilTitle(R.string.ota_fail_tit)
        assertEquals(string(R.string.re_ota), text(R.id.updateBt).text)
    }

    @Test
    fun aFailedDownloadARefusedWriteAFailedUpgradeAndLowBattery() {
        open()
        // Stopping the server makes the first download fail. The server is started again before
        // the retry.
        StandInServer.get().stop()
        phone.tap(R.id.updateBt)
        runUntilTitle(R.string.ota_fail_tit)
        assertEquals(string(R.string.re_ota), text(R.id.updateBt).text)
        StandInServer.get().start()

        phone.tap(R.id.updateBt)
        // Waits for a frame with 0xAA and 0xA2 at indexes 1 and 2, then refuses writes for 300 ms
        // before allowing them again.
        runUntil { speaker().received.any { it[1] == 0xAA.toByte() && it[2] == 0xA2.toByte() } }
        speaker().rejectWrites(true)
        phone.run(300)
        speaker().rejectWrites(false)
        runUntilTitle(R.string.ota_success_tit)
        assertArrayEquals(firmware, speaker().firmware)
        // After the refused writes, exactly two frames with 0xAA and 0xA1 at indexes 1 and 2
        // arrived.
        assertEquals(2, speaker().received.count { it[1] == 0xAA.toByte() && it[2] == 0xA1.toByte() })

        // A frame the speaker sends with 0xAA, 0xA3 and 2 turns the title to failure and shows
        // ota_error.
        speaker().send(0xAA, 0xA3, 2)
        phone.run(100)
        assertEquals(string(R.string.ota_fail_tit), text(R.id.otaTit).text)
        assertEquals(string(R.string.ota_error), ShadowToast.getTextOfLatestToast())
        // With otaMinBattery at 90, the next tap shows low_power_tip instead of the update.
        speaker().otaMinBattery = 90
        phone.tap(R.id.updateBt)
        assertEquals(string(R.string.low_power_tip), text(R.id.otaTit).text)
    }
}
