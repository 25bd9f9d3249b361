/*
 * Base class for the app's activities: onCreate applies an optional window background, registers
 * with EventBus, sets the layout from layout(), applies the translucent bar, runs the subclass
 * init, and then sets the status-bar flags; onDestroy unregisters. EventBus events arrive on the
 * main thread and are unpacked into open hooks that do nothing until a subclass overrides them.
 * Back press sends the task to the background unless isMoveTaskToBack is overridden. It also
 * builds centered XPopup dialogs: a one-off tip dialog, and a loading dialog kept in a field so it
 * can be closed later.
 */
package com.dormerio.edifierdances.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.pojo.bus.EventBusBLEConnectState
import com.dormerio.edifierdances.pojo.bus.EventBusReceiveData
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.view.StatusBarTool
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BaseActivity: AppCompatActivity() {

    @LayoutRes
    abstract fun layout(): Int

    abstract fun init(savedInstanceState: Bundle?)

    /**
     * Returning -1 means no resource, and onCreate then leaves the background alone.
     */
    open fun attachNavigationResource(): Int {
        return -1
    }

    /**
     * Also uses -1 for none; it is applied after the resource, so a color replaces the resource
     * background when both are given.
     */
    open fun attachNavigationColor(): Int {
        return -1
    }

    /**
     * True makes back press keep the activity alive in the background instead of finishing it.
     */
    open fun isMoveTaskToBack(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (attachNavigationResource() != -1) {
            window.decorView.setBackgroundResource(attachNavigationResource())
        }

        if (attachNavigationColor() != -1) {
            window.decorView.setBackgroundColor(attachNavigationColor())
        }

        // Registration happens before setContentView and init, so a sticky EventBusReceiveData
        // already posted is delivered during this call, and the subclass hook can run before its
        // views or init state exist.
        EventBus.getDefault().register(this)
        setContentView(layout())
        initBar()
        init(savedInstanceState)
        // This runs last, so it overwrites any systemUiVisibility that initBar or init set.
        setStatusBarTextColorBlack()
    }

    override fun onBackPressed() {
        if (isMoveTaskToBack()) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    private fun initBar() {
        // 适配全面屏
        StatusBarTool.setTranslucentAutoBar(this)
    }

    /**
     * 更改状态栏字体颜色
     *
     * @param setDark true 表示黑色，false 表示白色
     */
    protected open fun changStatusIconColor(activity: Activity, setDark: Boolean) {
        val decorView = activity.window.decorView
        val vis = decorView.systemUiVisibility
        // With setDark true, OR adds the light-status-bar bit and keeps the others; otherwise the
        // inverted mask clears only that bit.
        val newVis = if (setDark) {
            vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = newVis

        // The navigation bar turns black whatever setDark is.
        window.navigationBarColor = resources.getColor(R.color.black)
    }


    fun setStatusBarTextColorBlack() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Assignment replaces every other system UI flag rather than adding to them; the
        // light-status-bar flag gives dark icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    fun setStatusBarTextColorWhite() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Only LAYOUT_STABLE remains, so the light-status-bar flag is cleared and icons turn
        // light.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * Sticky subscriber: it also receives the last sticky event when registering, and null buffers
     * are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onReceiveData(eventBusReceiveData: EventBusReceiveData) {
        val buf = eventBusReceiveData.buf
        if (buf != null) {
            onReceiveData(buf)
        }
    }

    open fun onReceiveData(buf: ByteArray) {

    }

    /**
     * This and the sticky subscriber both receive each new post, so a subclass overriding both
     * hooks gets each live buffer twice; this one never gets the replay at registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun onReceiveDataNotSticky(eventBusReceiveData: EventBusReceiveData) {
        val buf = eventBusReceiveData.buf
        if (buf != null) {
            onReceiveDataNotSticky(buf)
        }
    }

    open fun onReceiveDataNotSticky(buf: ByteArray) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBLEConnectState(eventBusBLEConnectState: EventBusBLEConnectState) {
        val bleDevice = eventBusBLEConnectState.ble
        val connectState = eventBusBLEConnectState.status
        onBLEConnectState(bleDevice, connectState)
    }

    /**
     * The device may be null; the state is passed through unchanged.
     */
    open fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onA2dpStateChanged(eventBusA2DPState: EventBusA2DPState) {
        onA2DPStateChanged(eventBusA2DPState)
    }

    open fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {

    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun showTipPop(
        tit: String = "",
        tip: String,
        listener: View.OnClickListener?,
        isLandscape:Boolean = false,
        cancelStr: String = getString(R.string.cancel_pop),
        confirmStr: String = getString(R.string.sure),
        cancelListener: View.OnClickListener? = null
    ) {
        // Inside the click lambdas, this is the popup view, so listeners receive the popup as
        // their clicked view.
        XPopup.Builder(this).asCustom(object : CenterPopupView(this) {
            override fun onCreate() {
                super.onCreate()
                // An empty title hides both the title and its divider line.
                if (tit.isEmpty()) {
                    findViewById<TextView>(R.id.title).visibility = View.GONE
                    findViewById<View>(R.id.titleLine).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.title).text = tit
                }
                findViewById<TextView>(R.id.tipContent).text = tip
                findViewById<TextView>(R.id.cancel_btn).text = cancelStr
                findViewById<TextView>(R.id.confirm_btn).text = confirmStr
                // Cancel dismisses before calling its listener; confirm calls its listener first
                // and then dismisses.
                findViewById<TextView>(R.id.cancel_btn).setOnClickListener {
                    dismiss()
                    cancelListener?.onClick(this)
                }
                findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
                    listener?.onClick(this)
                    dismiss()
                }
            }

            override fun getMaxWidth(): Int {
                // In landscape, width is capped at 350 dp converted to pixels for this activity.
                if (isLandscape) return ZLY.dip2px (this@BaseActivity,350F)
                return super.getMaxWidth()
            }
            override fun getImplLayoutId(): Int = R.layout.tip_pop_layout
        }).show()
    }

    /**
     * Holds only the latest loading popup; a second show overwrites it, so dismissLoadingPop
     * closes only that one.
     */
    private var loadingPop: BasePopupView? = null
    fun showLoadingPop(isLandscape:Boolean = false) {
        // Back press and outside touch cannot close it; only dismissLoadingPop does.
        loadingPop = XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asCustom(object : CenterPopupView(this) {
                override fun getMaxWidth(): Int {
                    if (isLandscape) return ZLY.dip2px (this@BaseActivity,350F)
                    return super.getMaxWidth()
                }
                override fun getImplLayoutId(): Int = R.layout.loading_pop_layout
            }).show()
    }

    fun dismissLoadingPop() {
        loadingPop?.dismiss()
    }
}
