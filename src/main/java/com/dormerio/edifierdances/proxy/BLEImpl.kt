/*
 * Finds, connects and talks to a BLE speaker that is already connected as an A2DP audio device,
 * then encrypts outgoing frames and decrypts incoming ones. findAndConnectDevice scans and matches
 * the advertised manufacturer data against A2DP addresses, connectDeviceForBle picks a product
 * profile by service UUID and connects, and openNotify subscribes to the read characteristic. Only
 * after notify succeeds are currentDevice and currentProduct set, so writeData and writeDataDelay
 * stay inert until then. Connection changes go out as EventBusBLEConnectState codes, and decrypted
 * frames go out as EventBusReceiveData.
 */
package com.dormerio.edifierdances.proxy

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.util.Log
import com.dormerio.blelibrary.bleService.BleManager
import com.dormerio.blelibrary.bleService.callback.BleGattCallback
import com.dormerio.blelibrary.bleService.callback.BleNotifyCallback
import com.dormerio.blelibrary.bleService.callback.BleScanCallback
import com.dormerio.blelibrary.bleService.callback.BleWriteCallback
import com.dormerio.blelibrary.bleService.data.BleDevice
import com.dormerio.blelibrary.bleService.data.BleScanState
import com.dormerio.blelibrary.bleService.exception.BleException
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.DORMERIO_MAC
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.pojo.PRODUCT
import com.dormerio.edifierdances.pojo.ProductBean
import com.dormerio.edifierdances.pojo.bus.EventBusBLEConnectState
import com.dormerio.edifierdances.pojo.bus.EventBusReceiveData
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.utils.MyCountDownTimer
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import org.greenrobot.eventbus.EventBus
import java.util.Arrays
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.experimental.xor

class BLEImpl : BLE {

    /**
     * Set together with currentProduct only in onNotifySuccess, and cleared on connect failure or
     * disconnect; writes check both before sending.
     */
    var currentDevice: BleDevice?= null
    var currentProduct: ProductBean? = null
    var currentBluetoothDevice: BluetoothDevice? = null
    /**
     * Created lazily by writeDataDelay, so it binds to the looper of the first thread that calls
     * it.
     */
    var handler : Handler? = null
    /**
     * Counts finished scans in one find cycle; cancelScan and the fourth finished scan reset it to
     * 0.
     */
    internal var scanCount = 0
    var cryptographic = false //是否加密
    var cryptographicType = 0x10 //加密类型
    override fun disConnectAllDevice() {
        BleManager.getInstance().disconnectAllDevice()
    }

    /**
     * Does nothing unless no BLE device is connected, at least one A2DP device is connected and
     * the scanner is idle. The A2DP list is captured here and reused by every scan callback of
     * this round.
     */
    override fun findAndConnectDevice() {
        var allConnectedDevice: List<BleDevice> = BleManager.getInstance().allConnectedDevice
        var connectedDevices = A2DPService.getInstance(App.context).currentConnectedDevices()
        if (allConnectedDevice.size == 0 && connectedDevices.size != 0 &&
            BleManager.getInstance().scanSate == BleScanState.STATE_IDLE) {

            BleManager.getInstance().scan(object : BleScanCallback() {
                override fun onScanning(bleDevice: BleDevice?) {
                    if (bleDevice==null || bleDevice.getName()==null) return

                    ZLY.Log("App", "广播：" + ZLY.Bytes2HexString(bleDevice.getScanResultResult().getScanRecord()?.getBytes()))

                    val b = bleDevice.getScanResultResult().getScanRecord()?.getManufacturerSpecificData()
                    // Advertisements without manufacturer data cannot be matched to an audio
                    // device, so they are skipped.
                    if (b==null || b.size() == 0) {
                        return
                    }
                    val bs = b.valueAt(0)

                    var connectMac = ""

                    // Only the first manufacturer entry is read. A 6-byte payload is the MAC
                    // itself, and a payload over 7 bytes carries the MAC in bytes 0–5 followed by
                    // the flags read in setCryptographic. Other lengths give no MAC.
                    if (bs.size == 6) {
                        connectMac =  ZLY.Bytes2HexString(bs)
                    }else if (bs.size > 7){
                       val tmpBuf = byteArrayOf(bs[0], bs[1], bs[2], bs[3], bs[4], bs[5])
                        connectMac =  ZLY.Bytes2HexString(tmpBuf)
                    }


                    ZLY.Log("App", "connectedDevices：" + connectedDevices)

                    // Keeps audio devices whose address prefix of 8 characters, e.g. "AA:BB:CC"
                    // from "AA:BB:CC:DD:EE:FF", appears in DORMERIO_MAC.
                    val connectedDevicesFilter = connectedDevices.filter {
                        DORMERIO_MAC.contains(it.address.toUpperCase(Locale.ROOT).substring(0, 8))
                    }

                    // With no matching audio device there is nothing to pair the advertisement
                    // with, so the scan is stopped and state 3 is posted.
                    if (connectedDevicesFilter.isEmpty()) {
                        EventBus.getDefault().post(EventBusBLEConnectState(null, 3))
                        cancelScan(false)
                        return
                    }
                    ZLY.Log("App", "connectedDevicesFilter：" + connectedDevicesFilter)

                    ZLY.Log("App", "当前广播Mac：" + connectMac)

                    for (bluetoothDevice in connectedDevicesFilter) {
                        ZLY.Log("App", "当前连接的MAC: " + bluetoothDevice + ".address")
                        // Colons are removed and case ignored, so "aa:bb:cc:dd:ee:ff" matches the
                        // advertised hex "AABBCCDDEEFF". The first match stops the scan before
                        // connecting.
                        if (bluetoothDevice.address.replace(":", "").trim().equals(connectMac.trim(), true)) {

                            App.bleImpl.currentBluetoothDevice = bluetoothDevice
                            cancelScan(false)
                            connectDeviceForBle(bleDevice)
                            break
                        }
                    }
                }

                override fun onScanFinished(scanResultList: List<BleDevice>?) {
                    super.onScanFinished(scanResultList)
                    ZLY.Log("App", "扫描结束")
                    // Allows up to four scans in one cycle: after the 1st, 2nd and 3rd finish it
                    // rescans, and after the 4th it posts state 3 and resets.
                    scanCount++
                    if (scanCount < 4) {
                        findAndConnectDevice()
                    } else {
                        EventBus.getDefault().post(EventBusBLEConnectState(null, 3))
                        scanCount = 0
                    }
                }

                override fun onScanStarted(success: Boolean) {
                    ZLY.Log("App", "开始扫描>>>>>>>")
                    super.onScanStarted(success)
                }

                override fun onLeScan(bleDevice: BleDevice?) {
                    ZLY.Log("App", "扫描onLeScan: " + bleDevice?.getMac())
                }
            })
        }
    }

    /**
     * Sends one frame: drops duplicates, encrypts the payload of a copy, runs it through
     * CmdBean.addCRC and writes it to the product's write characteristic, forwarding the result to
     * callback if one is given.
     */
    override fun writeData(buf: ByteArray,
                  callback: BleWriteCallback?) {
        if (App.bleImpl.currentDevice == null
            || App.bleImpl.currentProduct == null) {
            ZLY.Log("App", "过滤重复指令")
            return
        }

        // Bytes 3 and 4 are read as the payload length below, so shorter buffers cannot be framed.
        if(buf.size<5) {
            ZLY.Log("App", "过滤重复指令")
            return
        }

        //过滤重复指令
        if(myCountDownTimer.isCountDown())
        {
            // An identical buffer sent again while the timer from the previous write is still
            // counting is dropped. A buffer that differs restarts the window.
            if(compareArrayContent(buf,preBytes)) {
                ZLY.Log("App", "过滤重复指令")
                return
            }
        }
        if(myCountDownTimer.isCountDown()) myCountDownTimer.cancel()
        myCountDownTimer.start()
        // Stored before encryption so the next comparison is against plain bytes.
        preBytes = Arrays.copyOf(buf,buf.size)
        val buf = buf.copyOf() // encrypted below: the caller's array stays plain

        ZLY.Log("App", "发送加密前: " + ZLY.Bytes2HexString(buf))
        //加密
        val dataLenght = ZLY.bytes2int(buf[3],buf[4])
        // The payload starts at byte 5. With length 2, bytes 5 and 6 are XORed with 0xA5 when the
        // type is 0x10. Any other type XORs with 0x00 and leaves them unchanged.
        if(dataLenght!=0 && dataLenght>0)
        {
            var i=0
            for(m in 1..dataLenght)
            {
                if(cryptographic)
                    buf[5+i]=((buf[5+i])xor(if(cryptographicType==0x10) 0xA5.toByte() else 0x00.toByte()))
                i++
            }
        }

        val data = CmdBean.addCRC(buf)

        BleManager.getInstance().write(App.bleImpl.currentDevice!!,
            App.bleImpl.currentProduct!!.productServiceUuid,
            App.bleImpl.currentProduct!!.productWriteUuid,
            data,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                    callback?.onWriteSuccess(current,total,justWrite)
                    ZLY.Log("发送： ","onWriteSuccess: " )
                }

                override fun onWriteFailure(exception: BleException?) {
                    callback?.onWriteFailure(exception)
                    ZLY.Log("发送：","onWriteFailure: $exception")
                }

            })
    }

    /**
     * Unlike writeData there is no duplicate filter. The frame is encrypted with the current mode
     * at call time, but device and product are read again when the delay expires.
     */
    override fun writeDataDelay(buf: ByteArray,delay:Long,callback: BleWriteCallback?) {

        if (App.bleImpl.currentDevice == null
            || App.bleImpl.currentProduct == null) return
        val buf = buf.copyOf() // encrypted below: the caller's array stays plain

        ZLY.Log("App", "发送加密前Delay: " + ZLY.Bytes2HexString(buf))
        //加密
        val dataLenght = ZLY.bytes2int(buf[3],buf[4])
        if(dataLenght!=0 && dataLenght>0)
        {
            var i=0
            for(m in 1..dataLenght)
            {
                if(cryptographic)
                    buf[5+i]=((buf[5+i])xor(if(cryptographicType==0x10) 0xA5.toByte() else 0x00.toByte()))
                i++
            }
        }
        val data = CmdBean.addCRC(buf)
        ZLY.Log("App", "发送加密后Delay: " + ZLY.Bytes2HexString(data))

        if(handler==null) handler = Handler()

        handler?.postDelayed({
            // A link that dropped during the delay leaves nothing to write to.
            val product = App.bleImpl.currentProduct ?: return@postDelayed
            BleManager.getInstance().write(App.bleImpl.currentDevice ?: return@postDelayed,
                product.productServiceUuid,
                product.productWriteUuid,
                data,
                object : BleWriteCallback() {
                    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?) {
                        callback?.onWriteSuccess(current,total,justWrite)
                    }

                    override fun onWriteFailure(exception: BleException?) {
                        callback?.onWriteFailure(exception)
                    }

                })

        },delay)
    }

    /**
     * Loads the product list from preferences, falling back to ZLY.loadLocalProduct, and chooses
     * the product whose productSearchUuid equals an advertised service UUID, ignoring case.
     */
    internal fun connectDeviceForBle(device: BleDevice) {
        val productList = SharedPreferencesManger.getList<ProductBean>("product") ?: ZLY.loadLocalProduct()
        val uuids = device.scanResultResult.scanRecord?.getServiceUuids()

        ZLY.Log("App", "uuids: " + uuids)

        var targetProduct: ProductBean? = null

        if (uuids != null) {
            for (parcelUuid in uuids) {
                val s = parcelUuid.uuid.toString()

                for (productBean in productList) {
                    if (s.equals(productBean.productSearchUuid, ignoreCase = true)) {
                        targetProduct = productBean
                        ZLY.Log("App", "符合产品:" + productBean.productName + " ")
                        // This break leaves only the product loop, so when several advertised
                        // UUIDs match, the product of the last one wins.
                        break
                    }
                }
            }
        }

        // Without a product the service and characteristic UUIDs are unknown, so the device is
        // reported with state 3 and the pending audio device is forgotten.
        if (targetProduct == null) {
            EventBus.getDefault().post(EventBusBLEConnectState(device, 3))
            App.bleImpl.currentBluetoothDevice = null
            ZLY.Log("App", "没找到对应产品")
            return
        }

        BleManager.getInstance().connect(device, object : BleGattCallback() {
            override fun onStartConnect() {

            }

            override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                EventBus.getDefault().post(EventBusBLEConnectState(device, 2))
                App.bleImpl.currentProduct = null
                App.bleImpl.currentDevice = null
                App.bleImpl.currentBluetoothDevice = null
            }

            // The device is not usable yet. currentDevice and currentProduct are set only once
            // notifications are on.
            override fun onConnectSuccess(bleDevice: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                openNotify(device, targetProduct)
            }

            // Clears all link state, destroys the manager and resets pairing state, then posts
            // state 0 one second later.
            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int) {
                App.bleImpl.currentProduct = null
                App.bleImpl.currentDevice = null
                App.bleImpl.currentBluetoothDevice = null
                BleManager.getInstance().destroy()

                resetDeviceState()

                Handler().postDelayed({
                    EventBus.getDefault().post(EventBusBLEConnectState(device, 0))
                }, 1000)

            }
        })
    }

    internal fun resetDeviceState(){
        DeviceCurrentValue.twsPair = false
    }

    /**
     * Subscribes to the product's read characteristic. Success completes the connection, and
     * failure posts state 2 and disconnects.
     */
    internal fun openNotify(bleDevice: BleDevice, targetProduct: ProductBean) {
        BleManager.getInstance().notify(
            bleDevice,
            targetProduct.productServiceUuid,
            targetProduct.productReadUuid,
            object : BleNotifyCallback() {
                override fun onNotifySuccess() {
                    val connectState = App.bleImpl
                    connectState.currentProduct = targetProduct
                    connectState.currentDevice = bleDevice

                    DeviceDynamicInfo.apply {
                        setNeedWriteDataInterval(targetProduct.productName == PRODUCT.A3_8s)
                    }

                    // Runs before state 1 is posted, so listeners that write at once already use
                    // the mode from this device's advertisement.
                    setCryptographic(bleDevice)

                    val connectionPriority = BleManager.getInstance().requestConnectionPriority(bleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH)

                    EventBus.getDefault().post(EventBusBLEConnectState(bleDevice, 1))

                    ZLY.Log("App", "requestConnectionPriority: " + connectionPriority)
                }

                override fun onNotifyFailure(exception: BleException?) {
                    Log.d("App", "通知打开失败: " + exception?.getDescription())
                    EventBus.getDefault().post(EventBusBLEConnectState(bleDevice, 2))
                    BleManager.getInstance().disconnect(bleDevice)
                }

                override fun onCharacteristicChanged(buf: ByteArray?) {
                    ZLY.Log("App", "接收到数据解密前: " + ZLY.Bytes2HexString(buf))

                    // Frames shorter than 5 bytes have no length field.
                    if(buf!!.size<5) return

                    // The start byte 0xBB and the CRC are checked on the bytes as received, before
                    // decryption.
                    if (buf[0].toInt().and(0xFF) != 0xBB || !CmdBean.checkCRC(buf)) return

                    //解密
                    val dataLenght = ZLY.bytes2int(buf[3],buf[4])
                    // Rejects a length that runs past the buffer. An 8-byte frame accepts length 3
                    // but not 4. Decryption then runs in place, so the posted array is plain.
                    if (dataLenght < 0 || dataLenght > buf.size - 5) return
                    if(dataLenght!=0 && dataLenght>0)
                    {
                        var i=0
                        for(m in 1..dataLenght)
                        {
                            if(cryptographic)
                                buf[5+i]=((buf[5+i])xor(if(cryptographicType==0x10) 0xA5.toByte() else 0x00.toByte()))
                            i++
                        }
                    }

                    ZLY.Log("App","接收到数据解密后: " + ZLY.Bytes2HexString(buf))

                    // Frames with bytes 1–2 equal to 0xAA 0xA2 are posted non-sticky about 17 ms
                    // later from a one-shot Timer thread that cancels itself. All other frames are
                    // posted sticky, so a later subscriber still gets the last one.
                    if (buf[1].toInt().and(0xFF) == 0xAA && buf[2].toInt().and(0xFF) == 0xA2) {
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                EventBus.getDefault().post(EventBusReceiveData(buf))
                                timer.cancel()
                            }
                        }, 17)
                    } else {
                        EventBus.getDefault().postSticky(EventBusReceiveData(buf))
                    }

                    // Frames with bytes 1–2 equal to 0x09 0xA2 and at least 7 bytes report input
                    // availability: byte 5 selects the input (1 BT, 2 TF, 3 line-in, 4 USB), and
                    // byte 6 equal to 1 means enabled. Other byte 5 values change nothing.
                    if (buf[1].toInt().and(0xFF) == 0x09 && buf[2].toInt().and(0xFF) == 0xa2 && buf.size > 6) {
                        val info1 = buf[5].toInt().and(0xFF)
                        val info2 = buf[6].toInt().and(0xFF)
                        ZLY.Log("DeviceOperationFragment", "音源可用性: " + info1 + " " + info2)

                        when (info1) {
                            1 -> {
                                DeviceCurrentValue.inputBtEnabled = (info2 == 1)


                            }

                            2 -> {
                                DeviceCurrentValue.inputTFEnabled = (info2 == 1)

                            }

                            3 -> {
                                DeviceCurrentValue.inputLineInEnabled = (info2 == 1)

                            }

                            4 -> {
                                DeviceCurrentValue.inputUsbEnabled = (info2 == 1)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Also resets scanCount, so the next findAndConnectDevice starts a fresh cycle of four scans.
     */
    override fun cancelScan(strikeFinished:Boolean) {
        BleManager.getInstance().cancelScan(strikeFinished)
        scanCount=0
    }


    /**
     * Reads the same manufacturer entry as the scan. A 6-byte entry turns encryption off. Over 7
     * bytes, it is on only when byte 6 is not 1 and byte 7 is not 0, and byte 7 becomes the type:
     * bytes 6–7 of 0x02 0x10 give XOR with 0xA5. Other lengths keep the previous mode.
     */
    private fun setCryptographic(bleDevice: BleDevice)
    {
        val b = bleDevice.getScanResultResult().getScanRecord()?.getManufacturerSpecificData()
        if (b==null || b.size() == 0) return
        val bs = b.valueAt(0)



        if (bs.size == 6) {
            cryptographic = false
        }else if (bs.size > 7)
        {
            if ((bs[6].toInt().and(0xFF) != 1) && (bs[7].toInt().and(0xFF) != 0x00)) {
                cryptographic = true
                cryptographicType = bs[7].toInt().and(0xFF)
            } else {
                cryptographic = false
            }
        }
    }

    // 自定义的CountDownTimer类
    private val myCountDownTimer = object : MyCountDownTimer(15, 15) {
    }

    /**
     * The plain copy of the last frame writeData accepted, empty until the first write.
     */
    private var preBytes: ByteArray = ByteArray(0)

    /**
     * Returns true only for equal length and equal bytes at every index. Masking both sides with
     * 0xFF gives the same result as comparing the signed bytes.
     */
    private fun compareArrayContent(data1: ByteArray, data2: ByteArray): Boolean {
        return if (data1.size != data2.size) {
            false
        } else {
            var i = 0
            for (b in data1) {
                if (b.toInt().and(0xFF) != data2[i].toInt().and(0xFF)) return false
                i++
            }
            true
        }
    }
}
