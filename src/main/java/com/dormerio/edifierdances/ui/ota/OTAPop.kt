/*
 * Runs a firmware update of the connected speaker over BLE from a centered popup. Tapping the
 * update button either loads a cached firmware file or downloads it with OkHttpUtils, reads it
 * into fileData and calls startOta, which sends only the total length. The speaker then asks for
 * pieces through notifications that arrive on the main thread via EventBus: an A1 frame for the
 * first piece, A2 frames for later ones and an A3 frame with the result. Each request carries an
 * address and length, subBytes cuts that slice from fileData, and CmdBean.ota2Device frames it for
 * writing. The popup registers with EventBus in onCreate and unregisters in dismiss, so every exit
 * path goes through dismiss.
 */
package com.dormerio.edifierdances.ui.ota

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.dormerio.blelibrary.bleService.callback.BleWriteCallback
import com.dormerio.blelibrary.bleService.exception.BleException
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.OTABean
import com.dormerio.edifierdances.pojo.bus.EventBusBLEConnectState
import com.dormerio.edifierdances.pojo.bus.EventBusReceiveData
import com.dormerio.edifierdances.service.AsynJobIntentService
import com.dormerio.edifierdances.utils.ToastUtil
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.file.ExternalFileManager
import com.dormerio.edifierdances.utils.net.OkHttpUtils
import com.dormerio.edifierdances.view.OTAProgressBar
import com.lxj.xpopup.core.CenterPopupView
import java.io.File
import java.util.Timer
import kotlin.concurrent.schedule
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The non-null assertion on context means a null context throws during construction; the two
 * version strings are used only in the report built by otaUpgradeState.
 */
class OTAPop(context: Context?,
             private val currentVersion: String?,
             private val targetVersion: String?
):CenterPopupView(context!!) {

    private lateinit var otaTit: TextView
    private lateinit var otaInfo: TextView
    private lateinit var updateBt: TextView
    private lateinit var updateProgressTv: TextView
    private lateinit var updatePb: OTAProgressBar
    private lateinit var closeBt: ImageView
    private lateinit var updateLayout: LinearLayout
    /**
     * Holds the whole firmware image; it stays null until a file is loaded, and onReceiveData
     * ignores every frame until then.
     */
    private var fileData: ByteArray? = null
    /**
     * Schedules the delayed restart after a failed write; dismiss cancels it, and a cancelled
     * java.util.Timer throws if scheduled again, so an instance is not reused after dismissal.
     */
    private val timer = Timer()
    /**
     * Scratch buffer replaced by each subBytes call.
     */
    private var bs: ByteArray? = null
    /**
     * Keeps the last A2 reply frame that was written.
     */
    private var preData: ByteArray? = null

    private  val bus: EventBus = EventBus.getDefault()

    /**
     * The cache path combines the product service UUID with the number of the last firmwareVersion
     * entry; a null list throws on the assertion and an empty list gives index -1, so both fail
     * while the popup is being constructed.
     */
    private val otaTempPath = ExternalFileManager.get()
        .getExternalOTAPathByUuid(
            App.bleImpl.currentProduct?.productServiceUuid,
        "ota_${App.bleImpl.currentProduct?.firmwareVersion!![App.bleImpl.currentProduct?.firmwareVersion!!.size-1].firmwareVersionNo}_temp")
    /**
     * Same name without the temp suffix; if this file exists the download is skipped.
     */
    private val otaPath = otaTempPath.replace("_temp","")

    override fun onCreate() {
        super.onCreate()
        // Registration happens before any button tap so speaker frames can reach onReceiveData as
        // soon as the transfer starts.
        bus.register(this)
        val productPic = findViewById<ImageView>(R.id.productPic)
        Glide.with(this).load(App.bleImpl.currentProduct?.productImageLink).placeholder(R.mipmap.speaker_preview).into(productPic)
        otaTit = findViewById(R.id.otaTit)
        otaInfo = findViewById(R.id.otaInfo)
        updateBt = findViewById(R.id.updateBt)
        updateProgressTv = findViewById(R.id.updateProgressTv)
        updatePb = findViewById(R.id.updatePb)
        closeBt = findViewById(R.id.closeBt)
        updateLayout = findViewById(R.id.updateLayout)
        closeBt.setOnClickListener {
            dismiss()
        }
        updateBt.setOnClickListener {
            // The button has two roles: after success its text equals the completion string and a
            // tap closes the popup; with any other text a tap starts or restarts the update.
            if (updateBt.text == context.getText(R.string.ota_success_complete)) {
                dismiss()
            }else {
                // The close button is hidden, not removed, so the layout keeps its place while the
                // transfer runs.
                updateLayout.visibility = View.VISIBLE
                updateBt.visibility = View.GONE
                closeBt.visibility = View.INVISIBLE
                if (!File(otaPath).exists()) {
                    otaTit.text = context.getString(R.string.ota_download_tit)
                    otaInfo.text = context.getString(R.string.ota_download_info)
                    downloadOtaFile(otaTempPath)
                } else {
                    ZLY.Log(TAG, "onCreate: 已经存在")
                    otaTit.text = context.getString(R.string.ota_ing_tit)
                    otaInfo.text = context.getString(R.string.ota_ing_info)
                    fileData = ZLY.getBytesByPath(otaPath)
                    ZLY.Log(TAG, "fileData长度: ${fileData?.size}")
                    startOta()
                }
            }
        }
    }

    /**
     * Downloads to the temp path; the callbacks move the UI to the transfer state on success or
     * back to the retry state on failure.
     */
    private fun downloadOtaFile(otaTempPath: String) {
        OkHttpUtils.getInstance()!!.downloadOTAFile(File(otaTempPath),
            App.bleImpl.currentProduct?.firmwareVersion!![App.bleImpl.currentProduct?.firmwareVersion!!.size-1].firmwareLink, object : OkHttpUtils.CallBackPro {
                override fun onSuccess(obj: Any?) {
                    updateProgressTv.text = "0%"
                    otaTit.text = context.getString(R.string.ota_ing_tit)
                    otaInfo.text = context.getString(R.string.ota_ing_info)
                    updatePb.progress = 0
                    // The file is read from the path handed back by the callback rather than from
                    // otaTempPath.
                    fileData = ZLY.getBytesByPath(obj.toString())
                    ZLY.Log(TAG, "fileData长度: ${fileData?.size}")
                    startOta()
                }

                // Resets the progress display and shows the retry text; because that text differs
                // from the completion string, the next tap runs the update again.
                override fun onFailed(e: Exception?) {
                    ZLY.Log(TAG, "下载出错: $e")
                    otaTit.text = context.getString(R.string.ota_fail_tit)
                    otaInfo.text = context.getString(R.string.ota_fail_tip)
                    updateProgressTv.text = "0%"
                    updatePb.progress = 0
                    updateLayout.visibility = View.GONE
                    updateBt.visibility = View.VISIBLE
                    updateBt.text = context.getString(R.string.re_ota)
                    closeBt.visibility = View.VISIBLE
                }

                // The value is shown directly as a percentage and copied into the progress bar.
                override fun onProgressBar(pro: Long) {
                    updateProgressTv.text = "$pro%"
                    updatePb.progress = pro.toInt()
                }
            })
    }

    /**
     * Sends only the file length; the first data is sent later in reply to the speaker's A1 frame,
     * and the timer retry repeats this handshake from the start, so fileData must already be
     * loaded.
     */
    fun startOta() {
        val length = fileData!!.size
        App.thiz.writeData(CmdBean.requestOTA(length))
    }

    /**
     * Copies count bytes starting at begin, for example begin 4096 and count 512 copy indices 4096
     * to 4607; a range past the end switches the UI to failure and rethrows, so no frame is sent
     * for that request.
     */
    private fun subBytes(begin: Int, count: Int): ByteArray {
        bs = ByteArray(count)
        try {
            System.arraycopy(fileData!!, begin, bs, 0, count)
        }catch (e: ArrayIndexOutOfBoundsException) {
            otaTit.text = context.getString(R.string.ota_fail_tit)
            otaInfo.text = context.getString(R.string.ota_fail_tip)
            updateProgressTv.text = "0%"
            updatePb.progress = 0
            updateLayout.visibility = View.GONE
            updateBt.visibility = View.VISIBLE
            updateBt.text = context.getString(R.string.re_ota)
            closeBt.visibility = View.VISIBLE
            ToastUtil.showMessage(context, context.getString(R.string.ota_error), Toast.LENGTH_LONG)
            throw e
        }
        return bs!!
    }

    /**
     * Byte 1 and byte 2 select the frame type; masking with 0xff turns the signed byte into 0 to
     * 255, so 0xAA, stored as -86, compares equal to 170.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveData(eventBusReceiveData: EventBusReceiveData) {
        if (eventBusReceiveData.buf == null) {
            return
        }
        if (fileData == null) return
        if (eventBusReceiveData.buf!![1].toInt() and 0xff == 0xAA && eventBusReceiveData.buf!![2].toInt() and 0xff == 0xA1) {
            // A value of 1 in byte 5 shows the low_power_tip message and sends nothing.
            if (eventBusReceiveData.buf!![5].toInt() == 1) {
                updateLayout.visibility = View.GONE
                otaTit.text = context.getString(R.string.low_power_tip)
                closeBt.visibility = View.VISIBLE
                otaInfo.text = context.getString(R.string.ota_tit_tip2)
                return
            }
            // A1 carries the address in bytes 6 to 9 and the length in bytes 10 and 11; A2 puts
            // the same fields one byte earlier.
            val readAddr = ZLY.bytes2int(byteArrayOf(
                eventBusReceiveData.buf!![6],
                eventBusReceiveData.buf!![7],
                eventBusReceiveData.buf!![8],
                eventBusReceiveData.buf!![9]))
            val readLength = ZLY.bytes2int(byteArrayOf(
                eventBusReceiveData.buf!![10],
                eventBusReceiveData.buf!![11]))
            val bs = subBytes(readAddr, readLength)
            ZLY.Log(TAG, "收到AAA1")
            App.thiz.writeData(CmdBean.ota2Device(readAddr, readLength, bs))
            // Reports the start of an update with state 1.
            otaUpgradeState(1)
        } else if (eventBusReceiveData.buf!![1].toInt() and 0xff == 0xAA && eventBusReceiveData.buf!![2].toInt() and 0xff == 0xA2) {
            val readAddr = ZLY.bytes2int(
                byteArrayOf(eventBusReceiveData.buf!![5],
                    eventBusReceiveData.buf!![6],
                    eventBusReceiveData.buf!![7],
                    eventBusReceiveData.buf!![8]))
            val readLength = ZLY.bytes2int(
                byteArrayOf(eventBusReceiveData.buf!![9],
                    eventBusReceiveData.buf!![10]))
            val bs = subBytes(readAddr, readLength)
            preData = CmdBean.ota2Device(readAddr, readLength, bs)
            // Only failure code 102 is handled: after 800 ms the handshake is restarted from the
            // length request, and other codes are not handled here.
            App.thiz.writeData(preData!!, object : BleWriteCallback() {
                override fun onWriteFailure(exception: BleException?) {
                    if (exception!!.code == 102) {
                        Log.d(TAG, "写入失败: ")
                        timer.schedule(800) {
                            startOta()
                        }
                    }
                }
            })
            // Computed in Double so readAddr times 100 cannot overflow Int; for example address
            // 51200 in a 204800-byte file gives 25%.
            val progress = (readAddr.toDouble() * 100 / fileData!!.size).toInt()
            updateProgressTv.text = "$progress%"
            updatePb.progress = progress
        } else if (eventBusReceiveData.buf!![1].toInt() and 0xff == 0xAA && eventBusReceiveData.buf!![2].toInt() and 0xff == 0xA3) { // 升级结果通知
            // Byte 5 holds the result: 0 is success, 2 and 3 are failures, and any other value
            // leaves the UI as it is.
            when (eventBusReceiveData.buf!![5].toInt() and 0xff) {
                0-> {
                    otaTit.text = context.getString(R.string.ota_success_tit)
                    otaInfo.text = context.getString(R.string.ota_success_tip)
                    updateProgressTv.text = "0%"
                    updatePb.progress = 0
                    updateLayout.visibility = View.GONE
                    updateBt.visibility = View.VISIBLE
                    updateBt.text = context.getString(R.string.ota_success_complete)
                    // Reports the finished update with state 0.
                    otaUpgradeState(0)
                }
                2, 3-> {
                    otaTit.text = context.getString(R.string.ota_fail_tit)
                    otaInfo.text = context.getString(R.string.ota_fail_tip)
                    updateProgressTv.text = "0%"
                    updatePb.progress = 0
                    updateLayout.visibility = View.GONE
                    updateBt.visibility = View.VISIBLE
                    updateBt.text = context.getString(R.string.re_ota)
                    closeBt.visibility = View.VISIBLE
                    ToastUtil.showMessage(context, context.getString(R.string.ota_error), Toast.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Builds an OTABean with device, product, versions, the time in epoch seconds, app version
     * name and phone model, and queues it for AsynJobIntentService under the action "asny_ota".
     * State 1 sets the two flags to 1 and 0, and any other state sets them to 0 and 1.
     */
    private fun otaUpgradeState (state: Int) {
        val ota = OTABean(App.bleImpl.currentBluetoothDevice?.name,App.bleImpl.currentProduct?.productModel,
            App.bleImpl.currentBluetoothDevice?.address,
            currentVersion, targetVersion,
            (System.currentTimeMillis() / 1000).toInt().toString(),
            context.packageManager.getPackageInfo(context.packageName, 0).versionName,
            if (state == 1) 1 else 0,
            if (state != 1) 1 else 0,
            Build.MODEL)
        val intent = Intent("asny_ota")
        intent.putExtra("ota_info", ota)
        AsynJobIntentService.enqueueWork(context, intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBLEConnectState(eventBusBLEConnectState: EventBusBLEConnectState) {
        // Status 0 closes the popup; dismiss checks isRegistered, so the earlier unregister does
        // not lead to a second one.
        if (eventBusBLEConnectState.status == 0) {
            bus.unregister(this)
            dismiss()
        }
    }

    override fun dismiss() {
        // Cancelling first drops any pending restart so startOta cannot run after the popup is
        // gone.
        timer.cancel()
        // A dismissed popup no longer answers the speaker.
        if (bus.isRegistered(this)) bus.unregister(this)
        ZLY.Log(TAG, "弹窗消失")
        super.dismiss()
    }

    companion object {
        private const val TAG = "OTAPop"
    }

    override fun getImplLayoutId(): Int {
        return R.layout.ota_pop_layout
    }

    /**
     * Wraps startOta for code that needs a Runnable; like startOta, it needs fileData to be
     * loaded.
     */
    val myRunnable = Runnable {
        startOta()
    }




}
