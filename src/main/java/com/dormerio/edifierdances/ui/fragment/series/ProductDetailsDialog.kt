/*
 * Bottom popup that shows one product's name, series and image and guides the user through
 * connecting it over Bluetooth. A single mutable state, seeded by the caller, drives the whole
 * connection panel. updateUI maps that state to visibility and texts, and two EventBus subscribers
 * rewrite it from BLE and A2DP events before redrawing. Registration happens in onCreate and
 * unregistration in onDismiss, so events reach the popup only between those calls. The main
 * button's action also depends on state: it either enables the adapter or opens the system
 * Bluetooth settings.
 */
package com.dormerio.edifierdances.ui.fragment.series

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.pojo.State
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.pojo.bus.EventBusBLEConnectState
import com.dormerio.edifierdances.ui.company.CompanyWebActivity
import com.dormerio.edifierdances.ui.shop.ShopActivity
import com.dormerio.edifierdances.utils.ToastUtil
import com.lxj.xpopup.core.BottomPopupView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * state is a var because the event handlers overwrite it; the constructor value only decides what
 * updateUI shows first.
 */
class ProductDetailsDialog(
    context: Context,
    private val product: ProductBean,
    private val series: String,
    private var state: State
) : BottomPopupView(context) {

    override fun onCreate() {
        super.onCreate()
        // Must stay paired with the unregister in onDismiss, because EventBus keeps a reference to
        // every registered subscriber.
        EventBus.getDefault().register(this)

        findViewById<TextView>(R.id.productName).text = product.name
        findViewById<TextView>(R.id.productSeries).text = series
        Glide.with(context).load(product.productImageLink).into(findViewById<ImageView>(R.id.productImg))

        findViewById<ImageView>(R.id.backIv).setOnClickListener { dismiss() }

        updateUI()

        findViewById<ImageView>(R.id.productImg).setOnClickListener {
            // Tapping the image hands off to App.thiz.findAndConnectDevice. The panel changes only
            // when one of the two event handlers below rewrites state.
            App.thiz.findAndConnectDevice()
        }

        findViewById<TextView>(R.id.btTv).setOnClickListener {
            // With Bluetooth off, the button turns the adapter on directly. Every other state,
            // listed or not, opens the system Bluetooth settings through skip2Bluetooth. While
            // BLE_CONNECTING or A2DP_CONNECTED is shown, the button is disabled and this listener
            // does not fire.
            when (state) {
                State.BLUETOOTH_OFF -> {
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    bluetoothManager.adapter.enable()
                }
                State.A2DP_DISCONNECT, State.SCAN_TIMEOUT, State.ILLEGITIMATE_DEVICE, State.BLUETOOTH_ON -> {
                    skip2Bluetooth()
                }
                else -> skip2Bluetooth()
            }
        }

        findViewById<TextView>(R.id.specificationTv).setOnClickListener {
            // Links shorter than 10 characters count as absent. A 9-character link shows the
            // instructions_null toast, while one of 10 or more characters opens CompanyWebActivity
            // with the link under MyContent.URL_TAG.
            if (product.productManualLink.length < 10) {
                ToastUtil.showMessageLong(context,context.getString(R.string.instructions_null) )
            } else {
                val intent = Intent(context, CompanyWebActivity::class.java)
                intent.putExtra(MyContent.URL_TAG, product.productManualLink)
                context.startActivity(intent)
            }
        }

        findViewById<TextView>(R.id.shopTv).setOnClickListener {
            context.startActivity(Intent(context, ShopActivity::class.java))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBLEConnectState(eventBusBLEConnectState: EventBusBLEConnectState) {
        // Maps the numeric BLE status: 0 and 2 both become BLE_DISCONNECT, 1 becomes BLE_CONNECTED
        // and 3 becomes ILLEGITIMATE_DEVICE. Any other value leaves state unchanged, but updateUI
        // still runs and redraws it.
        when(eventBusBLEConnectState.status) {
            0 -> state = State.BLE_DISCONNECT

            1 -> state = State.BLE_CONNECTED

            2 -> state = State.BLE_DISCONNECT

            3 -> state = State.ILLEGITIMATE_DEVICE

        }
        updateUI()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onA2dpStateChanged(eventBusA2DPState: EventBusA2DPState) {
        // The event's state is compared against both the BluetoothProfile connection constants and
        // the BluetoothAdapter power constants. One event type therefore reports link changes as
        // well as the adapter turning off or on. STATE_DISCONNECTING and unmatched values keep the
        // previous state.
        when(eventBusA2DPState.state) {
            BluetoothProfile.STATE_CONNECTED -> state = State.A2DP_CONNECTED

            BluetoothProfile.STATE_CONNECTING -> state = State.A2DP_CONNECTING

            BluetoothProfile.STATE_DISCONNECTED -> state = State.A2DP_DISCONNECT

            BluetoothAdapter.STATE_OFF -> state = State.BLUETOOTH_OFF

            BluetoothAdapter.STATE_ON -> state = State.BLUETOOTH_ON
        }
        updateUI()
    }

    /**
     * Redraws the panel for state by switching between two containers. tipLL is shown for states
     * that need user action, and connectingLL for states that are in progress or done. Each branch
     * sets only the views it needs and leaves the others as an earlier call left them. States
     * without a branch, such as A2DP_CONNECTING, change nothing.
     */
    private fun updateUI() {
        when(state) {
            State.BLE_CONNECTING -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.GONE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.successIv).visibility = View.GONE
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_connecting)
                findViewById<TextView>(R.id.btTv).isEnabled = false
            }

            // This branch swaps the animation for successIv but does not touch isEnabled, so the
            // button keeps the enabled flag set by the previous state.
            State.BLE_CONNECTED -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.GONE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.GONE
                findViewById<ImageView>(R.id.successIv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btTv).text =
                    context.getString(R.string.bt_connect_success)
            }

            State.BLE_DISCONNECT -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.successIv).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.speaker_null)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_not_connected_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_to_connect)
            }

            // This branch hides connectingLL without touching loadingView or successIv, as do
            // BLUETOOTH_ON, A2DP_DISCONNECT and BLUETOOTH_DISCONNECT. Every branch that shows
            // connectingLL again sets both views, so their leftover values are never seen.
            State.SCAN_TIMEOUT -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.bt_connect_timeout)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_timeout_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_reconnenct)
            }

            State.BLUETOOTH_ON -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.speaker_null)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_not_connected_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_to_connect)
            }

            // The label offers to enable Bluetooth, which matches the click listener: it calls
            // adapter.enable() only in this state.
            State.BLUETOOTH_OFF -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.successIv).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.bt_disabled)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_disabled_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_click_enable)
            }

            State.A2DP_DISCONNECT -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.speaker_null)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_not_connected_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_to_connect)
            }

            State.BLUETOOTH_DISCONNECT -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.speaker_null)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_not_connected_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_to_connect)
            }

            // An A2DP link is shown as a step toward connecting rather than as success. It gets
            // the same spinner and disabled button as BLE_CONNECTING until another event changes
            // state.
            State.A2DP_CONNECTED -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.GONE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.successIv).visibility = View.GONE
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_connecting)
                findViewById<TextView>(R.id.btTv).isEnabled = false
            }
            // Reached from BLE status 3. It shows the bt_no_product texts and keeps the button
            // enabled, so a tap opens the system Bluetooth settings.
            State.ILLEGITIMATE_DEVICE -> {
                findViewById<LinearLayout>(R.id.tipLL).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.connectingLL).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.loadingView).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.successIv).visibility = View.GONE
                findViewById<TextView>(R.id.titleTv).text = context.getString(R.string.bt_no_product)
                findViewById<TextView>(R.id.tipTv).text = context.getString(R.string.bt_no_product_tip)
                findViewById<TextView>(R.id.btTv).isEnabled = true
                findViewById<TextView>(R.id.btTv).text = context.getString(R.string.bt_to_connect)
            }
            else -> {}
        }
    }

    /**
     * Opens the system Bluetooth settings with the popup's context. Every button state except
     * BLUETOOTH_OFF ends up here.
     */
    private fun skip2Bluetooth() {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        context.startActivity(intent)
    }

    override fun onDismiss() {
        // Unregisters before the superclass finishes dismissing, so no later event can change
        // state or call updateUI on a popup that is going away.
        EventBus.getDefault().unregister(this)
        super.onDismiss()
    }

    /**
     * BottomPopupView inflates this layout as the popup content, and every findViewById above
     * resolves against it.
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_product_details_layout
    }
}
