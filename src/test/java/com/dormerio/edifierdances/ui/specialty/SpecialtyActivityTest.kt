/*
 * Walks from launch and consent to the product screen, backs out to the device screen and opens
 * SpecialtyActivity through specialBt. There it checks that effectsBt and toningBt switch the
 * ViewPager2 page and that normalModel on either page returns to MainActivity. phone, until and
 * page(...).tap come from SpecialtyCase.
 */
package com.dormerio.edifierdances.ui.specialty

import android.view.MotionEvent
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.fragment.series.SeriesProductActivity
import com.dormerio.edifierdances.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The whole way in: launcher, consent, the speaker connected, the device screen's special button. */
class SpecialtyActivityTest : SpecialtyCase() {
    private fun pressSpecial(): SpecialtyActivity {
        var special: View? = null
        // Polls until specialBt exists in the top activity and is shown.
        until { special = phone.top()!!.findViewById(R.id.specialBt); special?.isShown == true }
        // Only an ACTION_DOWN is dispatched; the test then expects SpecialtyActivity within 3000
        // ms.
        special!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        return phone.runUntil(SpecialtyActivity::class.java, 3000)!!
    }

    @Test
    fun theDeviceScreenOpensTheModeWhosePagesSwitchAndNormalModeGoesBack() {
        phone.launch()
        phone.tap(R.id.agreeBt)
        // Up to 30000 ms is allowed, since this covers the whole way from launch to the product
        // screen.
        val product = phone.runUntil(SeriesProductActivity::class.java, 30000)!!
        product.onViewClick(product.window.decorView) // Back

        var a = pressSpecial()
        val vp = a.findViewById<ViewPager2>(R.id.vp)!!
        a.page(0).tap(R.id.effectsBt)
        assertEquals(1, vp.currentItem)
        a.page(1).tap(R.id.toningBt)
        assertEquals(0, vp.currentItem)
        a.page(1).tap(R.id.normalModel)
        assertTrue(phone.top() is MainActivity)
        a = pressSpecial()
        a.page(0).tap(R.id.normalModel)
        assertTrue(phone.top() is MainActivity)
    }
}
