/*
 * Tests the device tab on top of DeviceScreen. productPage() launches the app, the tab connects
 * the speaker and opens SeriesProductActivity, and details() then opens the popup of the first
 * product. The speaker object and the server catalogue are shared by all tests. DeviceScreen's
 * close() restores the catalogue, so a product field changed here lasts for one test only.
 */
package com.dormerio.edifierdances.ui.fragment.series

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.host.StandInServer
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.fragment.deviceoperation.DeviceOperationFragment
import com.dormerio.edifierdances.ui.fragment.deviceoperation.DeviceScreen
import com.dormerio.edifierdances.ui.main.MainActivity
import com.dormerio.edifierdances.ui.shop.ShopActivity
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The device tab: series list, connecting, the product page and the product details popup. */
class DeviceTabTest : DeviceScreen() {

    private fun details() {
        // Clicking row 0 of the product list opens the details popup for M1.
        productPage().findViewById<RecyclerView>(R.id.productRecyclerView)!!.getChildAt(0).performClick()
        phone.run(100)
    }

    @Test
    fun theConnectedSpeakerOpensItsProductPageThenTheDeviceScreen() {
        val page = productPage()
        val main = phone.stack.map { it.get() }.filterIsInstance<MainActivity>().single()
        // The series list has the two rows from the server catalogue.
        assertEquals(2, main.findViewById<RecyclerView>(R.id.seriesRecyclerView)!!.adapter!!.itemCount)
        // Only bytes 1 and 2 of the first packet sent to the speaker are checked.
        assertEquals(listOf(0x00.toByte(), 0xA1.toByte()), speaker().received[0].slice(1..2))
        assertTrue(page.intent.getBooleanExtra("isConnected", false))
        // Skips the first text on the page; the rest are the series name and then the product.
        assertEquals(listOf("派对音箱", "M1"), phone.texts().drop(1))
        // After 1.5 s the tab's child behind the page must be the device screen.
        phone.run(1500)
        assertTrue(tab() is DeviceOperationFragment)

        // the link drops while the page is open: the tab connects again, opening no second page
        speaker().dropLink()
        // 3 s leaves time to reconnect. isNotifying shows the speaker is subscribed again, and the
        // count proves that no second product page opened.
        phone.run(3000)
        assertTrue(speaker().isNotifying())
        assertEquals(1, phone.stack.count { it.get() is SeriesProductActivity })
        assertTrue(tab() is DeviceOperationFragment)
    }

    @Test
    fun theProductDetailsFollowTheLinkAndOpenSettingsManualAndShop() {
        details()
        assertEquals(listOf("M1", "派对音箱", string(R.string.bt_connect_success)),
            listOf(R.id.productName, R.id.productSeries, R.id.btTv).map { text(it).text })

        // Dropping the audio link switches the popup's title and button to ask for a connection.
        speaker().disconnectA2dp()
        phone.run(100)
        assertEquals(string(R.string.speaker_null), text(R.id.titleTv).text)
        assertEquals(string(R.string.bt_to_connect), text(R.id.btTv).text)
        phone.tap(R.id.btTv)
        // The button's intent goes outside the app, to the system Bluetooth settings.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", phone.outside.last().action)
        // Once the audio link is back, the button shows connecting and is disabled.
        speaker().connectA2dp()
        phone.run(100)
        assertEquals(string(R.string.bt_connecting), text(R.id.btTv).text)
        assertFalse(text(R.id.btTv).isEnabled)

        val app = RuntimeEnvironment.getApplication()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Both the adapter state and the broadcast report off, so the screen sees off whichever
        // one it reads. The button then offers to enable Bluetooth.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        phone.run(100)
        assertEquals(string(R.string.bt_click_enable), text(R.id.btTv).text)
        phone.tap(R.id.btTv)
        assertTrue(adapter.isEnabled)

        phone.tap(R.id.specificationTv)
        // The manual link reaches the web screen in the URL_TAG extra.
        assertEquals(manual, (phone.top() as CompanyWebActivity).intent.getStringExtra(MyContent.URL_TAG))
        phone.top()!!.finish()
        phone.run(100)
        phone.tap(R.id.shopTv)
        assertTrue(phone.top() is ShopActivity)
        phone.top()!!.finish()
        phone.run(100)
        phone.tap(R.id.backIv)
        // Back closes the popup, so the product name view is gone from the top screen.
        assertNull(phone.top()!!.findViewById<View>(R.id.productName))
    }

    @Test
    fun aSpeakerOfNoListedSeriesReconnectingUnderASeriesPageOpensTheDeviceScreen() {
        // M1 is moved to series 99, which no series row lists, so no row matches the connected
        // speaker.
        StandInServer.get().start().catalogue.setProductField("M1", "Series", listOf(99))
        SharedPreferencesManger.putBoolean("first_per_apply_state_new", true)
        phone.launch()
        val main = phone.runUntil(MainActivity::class.java, 5000)!!
        phone.run(2000) // the speaker connects; with no series row to highlight, no page opens
        main.findViewById<RecyclerView>(R.id.seriesRecyclerView)!!.getChildAt(0).performClick()
        phone.run(300)
        assertTrue(phone.top() is SeriesProductActivity)
        speaker().dropLink()
        phone.run(3000)
        // A reconnect while a series page is open still puts the device screen in the tab.
        assertTrue(tab() is DeviceOperationFragment)
    }

    @Test
    fun aShortManualLinkShowsTheToast() {
        // A manual link of "none" counts as too short: a toast shows and no web screen opens.
        StandInServer.get().catalogue.setProductField("M1", "ProductManualLink", "none")
        details()
        phone.tap(R.id.specificationTv)
        assertEquals(string(R.string.instructions_null), ShadowToast.getTextOfLatestToast())
        assertTrue(phone.top() is SeriesProductActivity)
    }
}
