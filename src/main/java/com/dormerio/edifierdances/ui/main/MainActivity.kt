/*
 * Main screen that builds a four-tab bottom navigation bar from parallel arrays of titles, icons
 * and fragments, where the same index in each array belongs to the same tab. The tab listener sets
 * the status bar text colour for each tab. For tab 1 it opens ShopActivity for a result instead. A
 * broadcast receiver only logs locale changes.
 */
package com.dormerio.edifierdances.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.fragment.device.DeviceNewFragment
import com.dormerio.edifierdances.ui.fragment.mein.MeinFragment
import com.dormerio.edifierdances.ui.fragment.web.WebFragment
import com.dormerio.edifierdances.ui.shop.ShopActivity
import com.dormerio.edifiernavigation.view.DormerioNavigationBar
import com.dormerio.edifierdances.utils.ZLY

class MainActivity : BaseActivity() {

    companion object {
        const val TAG = "MAIN"
    }

    /**
     * Request code for the shop screen started from tab 1; onActivityResult only passes results up
     * to the superclass.
     */
    private val REQUEST_CODE_JUMP_TO_SHOP = 100


    override fun layout(): Int {
        // Sets the status icon colour as a side effect before returning the layout id.
        changStatusIconColor(this,true)
        return R.layout.main_activity
    }

    override fun onResume() {
        super.onResume()

        // The background is set again on every resume, not only once at creation.
        findViewById<LinearLayout>(R.id.mainLL).setBackgroundResource(R.mipmap.app_bg)
    }

    override fun attachNavigationColor(): Int {
        return ContextCompat.getColor(this, R.color.gray_3333)
    }

    override fun init(savedInstanceState: Bundle?) {
        // Order must match the fragments and both icon arrays: device, store, find, mein.
        val titles = arrayOf(
            App.context.getResources().getString(R.string.main_tab_device),
            App.context.getResources().getString(R.string.main_tab_store),
            App.context.getResources().getString(R.string.main_tab_find),
            App.context.getResources().getString(R.string.main_tab_mein)
        )
        // Indexes 1 and 2 each hold a separate WebFragment; each one loads the URL it sets in its
        // own onViewCreated.
        val fragments = arrayListOf<Fragment>(
            DeviceNewFragment.newInstance(),
            WebFragment.newInstance(),
            WebFragment.newInstance(),
            MeinFragment.newInstance()
        )
        findViewById<DormerioNavigationBar>(R.id.navigationBar).titleItems(titles)
            .normalTextColor(getColor(R.color.icon_second))
            .selectTextColor(getColor(R.color.icon_main))
            .normalIconItems(
                intArrayOf(
                    R.mipmap.home_off,
                    R.mipmap.shop_off,
                    R.mipmap.find_off,
                    R.mipmap.mein_off
                )
            )
            .navigationBackground(getColor(R.color.gray_3333))
            .selectIconItems(
                intArrayOf(
                    R.mipmap.home_on,
                    R.mipmap.shop_on,
                    R.mipmap.find_on,
                    R.mipmap.mein_on
                )
            )
            .fragmentList(fragments)
            .fragmentManager(supportFragmentManager)
            .centerAsFragment(false)
            .canScroll(false)
            .setOnTabClickListener(object : DormerioNavigationBar.OnTabClickListener {
                // Tabs 0 and 3 get black status bar text and tab 2 white; tab 1 gets no colour
                // here because it opens ShopActivity below.
                override fun onTabSelectEvent(view: View?, position: Int): Boolean {
                     when(position){
                         0->this@MainActivity.setStatusBarTextColorBlack()
                         2->this@MainActivity.setStatusBarTextColorWhite()
                         3->this@MainActivity.setStatusBarTextColorBlack()
                     }
                    // Returns true for tab 1 after starting the shop for a result, and false for
                    // every other tab.
                    if(position==1){
                        val intent= Intent(this@MainActivity,ShopActivity::class.java)
                        this@MainActivity.startActivityForResult(intent,REQUEST_CODE_JUMP_TO_SHOP)
                        return true
                    }
                    return false
                }

                // Reselecting any tab returns true and changes nothing here.
                override fun onTabReSelectEvent(view: View?, position: Int): Boolean {
                    return true
                }
            })
            .build()
    }

    private val languageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only ACTION_LOCALE_CHANGED is handled, by logging it; other actions and a null
            // intent match no branch.
            when (intent?.action) {
                Intent.ACTION_LOCALE_CHANGED -> ZLY.Log(TAG,"当前系统语音被更改了")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onDestroy() {
        super.onDestroy()
    }
}
