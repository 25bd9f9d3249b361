/*
 * Lists product series, opens a series' product page, and follows Bluetooth events. onCreateView
 * groups the stored products by series into seriesProduct, whose indexes match seriesData and the
 * adapter rows; clicks and lookups rely on that. After a BLE connection a query command is sent. A
 * valid reply fills DeviceDynamicInfo and then either goes straight to toConnectorActivity or
 * marks the matching row, whose animation end leads there. toConnectorActivity may open the
 * product page, then replaces the parent fragment with the device-operation page.
 */
package com.dormerio.edifierdances.ui.fragment.series

import android.app.ActivityOptions
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.pojo.Series
import com.dormerio.edifierdances.pojo.State
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.BaseRecyclerAdapter
import com.dormerio.edifierdances.ui.fragment.device.DeviceNewFragment
import com.dormerio.edifierdances.ui.fragment.deviceoperation.DeviceOperationFragment
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.utils.MyCountDownTimer
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import kotlinx.android.synthetic.main.fragment_series.*
import java.io.Serializable

class SeriesFragment : BaseFragment() {

    /**
     * Read lazily, on first use in onCreateView or by the adapter.
     */
    private val seriesData: List<Series>? by lazy { SharedPreferencesManger.getList("series") }

    /**
     * Read at construction and replaced by the built-in list in onCreateView when null or empty.
     */
    private var productData: List<ProductBean>? = SharedPreferencesManger.getList("product")

    private val adapter: SeriesAdapter by lazy { SeriesAdapter(context, seriesData) }

    /**
     * Entry i holds the matching products of seriesData[i]. There is one entry per series,
     * possibly empty, so indexes stay aligned with the rows.
     */
    private var seriesProduct = mutableListOf<List<ProductBean>>()

    /**
     * lateinit is assigned in onCreateView and later changed by the A2DP and BLE callbacks. It is
     * sent as the "state" extra.
     */
    private lateinit var state: State

    companion object {

        @JvmStatic
        fun newInstance() = SeriesFragment()

        const val TAG = "SeriesFragment"

        // 为 true 时，收到设备信息后不再打开系列产品页，直接切换到设备操作页面
        var isToSeriesProductActivity = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The starting state reflects only A2DP; BLE states come later through onBLEConnectState.
        state = if (A2DPService.getInstance(context).isNativeA2dpConnect) {
            State.A2DP_CONNECTED
        } else {
            State.A2DP_DISCONNECT
        }
        // 如果产品表（SharedPreference）为空，就从本地加载
        if (productData.isNullOrEmpty()) {
            productData = ZLY.loadLocalProduct()
        }

        // A product is kept for a series when its series list contains that series id, its app
        // name equals the fixed string, and it is published. A product listing two series ids
        // lands in both groups.
        seriesData?.forEach {

            val series = mutableListOf<ProductBean>()
            productData?.forEach { product ->
                if (product.series.contains(it.series_id) && product.productAppName == "漫舞" && product.isPublish) {
                    series.add(product)
                }
            }

            this.seriesProduct.add(series)

        }
        return inflater.inflate(R.layout.fragment_series, container, false)
    }

    override fun onReady() {
        initView()
        Log.d(TAG, "blueToothA2dpState: ${A2DPService.getInstance(activity).blueToothA2dpState}")
        // The connecting animation is shown if A2DP already reports a connection when the view is
        // ready.
        if (A2DPService.getInstance(activity).blueToothA2dpState) {
            connectingAnimView.visibility = View.VISIBLE
        }
    }

    private fun initView() {
        seriesRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        seriesRecyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnRecyclerItemClickListener {
            // img and text are forced with !!, so a row missing either view throws; their
            // transition names drive the shared-element transition.
            override fun onRecyclerItemClicked(adapter: BaseRecyclerAdapter<*>?, view: View?, position: Int) {
                val img = view?.findViewById<ImageView>(R.id.seriesImg)
                val imgTransitionName = img?.transitionName
                val text = view?.findViewById<TextView>(R.id.seriesText)
                val textTransitionName = text?.transitionName
                val options = ActivityOptions
                    .makeSceneTransitionAnimation(
                        activity,

                        Pair.create(img!!, imgTransitionName),
                        Pair.create(text!!, textTransitionName)
                    )
                // A click sends isConnected false; toConnectorActivity sends true.
                startActivity(
                    Intent(context, SeriesProductActivity::class.java)
                        .putExtra("state", state)
                        .putExtra("seriesName", text.text)
                        .putExtra("seriesImg", seriesData!![position].img)
                        .putExtra("productList", seriesProduct[position] as Serializable)
                        .putExtra("isConnected", false)
                        , options.toBundle()
                )
            }
        })

        // Reached through onReceiveData: setCurrentItem marks the matching row, and the end of
        // that row's animation calls toConnectorActivity.
        adapter.setAnimationEndListener(object : AnimationEndListener<Series> {
            override fun onAnimationEnd(holder: BaseRecyclerAdapter.ViewHolder?, item: Series, position: Int) {
                toConnectorActivity()
            }

        })

    }

    /**
     * Returns the first group index holding a product whose id equals the current BLE product's
     * id. It returns -1 when there is no current product, no groups, or no match. If the id sits
     * in groups 2 and 4, the result is 2.
     */
    private fun getCurrentSeries(): Int {
        val product = App.bleImpl.currentProduct
        val size = seriesProduct.size
        if (size > 0) {
            for (i in 0 until size) {
                for (item in seriesProduct[i]) {
                    val id = item.id
                    if (product != null && id == product.id) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    private fun toConnectorActivity() {
        val currentSeries = this.getCurrentSeries()
        // For -1 or an off-screen row the holder is null: no shared-element transition then, and
        // for -1 no product page.
        val img = (seriesRecyclerView.findViewHolderForAdapterPosition(currentSeries) as BaseRecyclerAdapter.ViewHolder?)?.getView(R.id.seriesImg) as ImageView?
        val imgTransitionName = img?.transitionName
        // The same position is looked up again for the text view. If it is off screen or -1, the
        // holder is null.
        val text = (seriesRecyclerView.findViewHolderForAdapterPosition(currentSeries) as BaseRecyclerAdapter.ViewHolder?)?.getView(R.id.seriesText) as TextView?
        val textTransitionName = text?.transitionName
        val options = if (img == null || text == null) null else ActivityOptions
            .makeSceneTransitionAnimation(
                activity,
                Pair.create(img, imgTransitionName),
                Pair.create(text, textTransitionName)
            )

        // When the flag is set or no series matched, the page is not opened, but the fragment
        // switch below still runs. Without a row view, the series name falls back to seriesData's
        // localized name.
        if (!isToSeriesProductActivity && currentSeries >= 0) {
            startActivity(
                Intent(context, SeriesProductActivity::class.java)
                    .putExtra("seriesName", text?.text ?: seriesData!![currentSeries].localName())
                    .putExtra("state", state)
                    .putExtra("seriesImg", seriesData!![currentSeries].img)
                    .putExtra("productList", seriesProduct[currentSeries] as Serializable)
                    .putExtra("isConnected", true)
                , options?.toBundle()
            )
        }


        // Runs 500 ms later. The parent fragment must be a DeviceNewFragment; a fragment that has
        // left by then does nothing.
        Handler().postDelayed({
            val parent = parentFragment ?: return@postDelayed

            (parent as DeviceNewFragment).replaceFragment(DeviceOperationFragment.newInstance())
        }, 500L)
    }

    /**
     * Any state other than connected, including connecting, hides the animation and records A2DP
     * as disconnected.
     */
    override fun onA2DPStateChanged(eventBusA2DPState: EventBusA2DPState) {
        Log.d(TAG, "onA2DPStateChanged: ${eventBusA2DPState.state}")
        when (eventBusA2DPState.state) {
            BluetoothProfile.STATE_CONNECTED -> {
                connectingAnimView.visibility = View.VISIBLE
                state = State.A2DP_CONNECTED
            }

            else -> {
                connectingAnimView.visibility = View.GONE
                state = State.A2DP_DISCONNECT
            }

        }
    }

    override fun onBLEConnectState(bleDevice: BleDevice?, state: Int) {

        Log.d(TAG, "onBLEConnectState: $state")

        // 1 is connected and 3 is an illegitimate device; 0, 2 and any other code count as
        // disconnected. Only 1, 2 and 3 hide the connecting animation.
        when (state) {

            0 -> {
                this.state = State.BLE_DISCONNECT
            }

            1 -> {
                this.state = State.BLE_CONNECTED
                // After 100 ms the deviceFun command is sent and the 3 s timer starts; a valid
                // reply in onReceiveData cancels it.
                Handler().postDelayed({
                    App.thiz.writeData(CmdBean.deviceFun)
                    timer.start()
                }, 100)
                connectingAnimView.visibility = View.GONE
                iv_right_tip.visibility = View.VISIBLE
            }

            2 -> {
                this.state = State.BLE_DISCONNECT
                connectingAnimView.visibility = View.GONE
            }

            3 -> {
                this.state = State.ILLEGITIMATE_DEVICE
                connectingAnimView.visibility = View.GONE
            }

            else -> {
                this.state = State.BLE_DISCONNECT
            }

        }

    }

    override fun onReceiveData(buf: ByteArray) {

        // The frame is read as a three-byte header, a two-byte length at indexes 3 and 4, and a
        // payload from index 5. Shorter buffers and other headers are ignored.
        if (buf.size > 6) {
            if (buf[0].toUByte().toUInt() == 0xBBu && buf[1].toUByte().toUInt() == 0x00u && buf[2].toUByte().toUInt() == 0xa1u) {
                val dataLength = ZLY.bytes2int(
                    byteArrayOf(buf[3], buf[4])
                )

                // The upper bound keeps arraycopy inside buf. For example, a length of 60 needs at
                // least 65 bytes. Lengths of 48 or less are dropped.
                if (dataLength > 48 && dataLength <= buf.size - 5) {
                    timer.cancel()

                    val content = ByteArray(dataLength)
                    System.arraycopy(buf, 5, content, 0, content.size)
                    DeviceDynamicInfo.setDynamicInfo(content)
                    Log.d(TAG, "DeviceDynamicInfo: $DeviceDynamicInfo")
                    // With the flag set, the reply leads directly to the switch. Otherwise the
                    // matching row is marked, and with -1 no row animates.
                    if (isToSeriesProductActivity) {
                        toConnectorActivity()
                    } else {
                        this.adapter.setCurrentItem(getCurrentSeries())
                    }

                }
            }
        }

    }

    private val timer = object : MyCountDownTimer(3000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
        }

    }

}
