/*
 * Shows and drives a connected speaker's main control screen: music and mic volume dials, input
 * source, playback keys, battery, TWS pairing and the firmware update prompt. User actions become
 * CmdBean byte commands written through App.thiz.writeData, and the volume dials pass through the
 * 60 ms gate in writeDataInterval. Device replies arrive in onReceiveData, which picks a case from
 * bytes 1 and 2 of each frame, stores values in the shared DeviceCurrentValue object and refreshes
 * the views. onViewCreated requests the full parameter set, and the reply to that request starts
 * the one-time EQ sync. onResume requests the firmware version once, and its reply may open the
 * OTA popup, while an accelerometer listener registered between onResume and onPause opens
 * SpecialtyActivity.
 */
package com.dormerio.edifierdances.ui.fragment.deviceoperation

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.ota.OTAPop
import com.dormerio.edifierdances.ui.setting.SettingActivity
import com.dormerio.edifierdances.ui.specialty.SpecialtyActivity
import com.dormerio.edifierdances.utils.MyCountDownTimer
import com.dormerio.edifierdances.utils.ToastUtil
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.view.RollButton
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.main_fragment3.*

class DeviceOperationFragment : BaseFragment() {

    companion object {

        /**
         * Log tag used by writeDataInterval and the sensor listener.
         */
        const val TAG = "DeviceOperationFragment"

        fun newInstance() = DeviceOperationFragment()
    }

    private lateinit var viewModel: DeviceOperationViewModel
    // Reset to false in onViewCreated and set to true only by the second synEQ task, so each new
    // view gets one EQ sync after its first full parameter reply.
    internal var isSynEq = false
    // Holds the last OTA popup so a second firmware reply does not stack another one while it is
    // showing, and so onDestroy can dismiss it.
    private var otaPop: BasePopupView? = null

    // async data cache start
    private var inputBtEnabled = DeviceCurrentValue.inputBtEnabled
    // These flags start from DeviceCurrentValue and are updated together with it by the 9/162
    // input-source frame, so a new instance starts with the last known support state; the input
    // click handlers check them before sending a switch command.
    private var inputTFEnabled = DeviceCurrentValue.inputTFEnabled
    private var inputLineInEnabled = DeviceCurrentValue.inputLineInEnabled
    private var inputUsbEnabled = DeviceCurrentValue.inputUsbEnabled

    // Never reset, so the delayed firmware version request in onResume is sent at most once per
    // fragment instance.
    private var isResume = false

    // 输入源
    private val inputView = arrayListOf<View>()

    // async data cache end
    // 重力感应器 管理器
    private var mSensorManager: SensorManager? = null
    // 重力
    private var mSensor: Sensor? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.main_fragment3, container, false)
        // The sensor manager comes from the hosting activity; mSensor stays null when the device
        // reports no accelerometer, and registerListener is still called with it in onResume.
        viewModel = ViewModelProvider(this).get(DeviceOperationViewModel::class.java)

        mSensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows no name when there is no current product, because the safe call yields null.
        deviceName.text = App.bleImpl.currentProduct?.productName

        // The order must be Bt, TF, LineIn, Usb, because setCurrentInput selects index input - 1:
        // input 1 selects inputBt and input 4 selects inputUsb.
        inputView.clear()
        inputView.add(inputBt)
        inputView.add(inputTF)
        inputView.add(inputLinein)
        inputView.add(inputUsb)

        inputBt.isSelected = true // 默认蓝牙
        // Dial ranges come from DeviceDynamicInfo; all three mic dials share the micVol limit.
        musicVolRollButton.max = DeviceDynamicInfo.musicMaxVol
        micVolRollButton.max = DeviceDynamicInfo.micVol
        micVolMainRollButton.max = DeviceDynamicInfo.micVol
        micVolSlaveRollButton.max = DeviceDynamicInfo.micVol


        // Asks for the full parameter set. The 0x0b/0xA1 reply fills DeviceCurrentValue, refreshes
        // every dial and battery view and then calls synEQ.
        App.thiz.writeData(CmdBean.paramInfo)

        // Cleared before any reply can arrive, so the first parameter reply for this view triggers
        // the EQ sync again.
        isSynEq = false

        showTWSView(DeviceCurrentValue.twsPair)

        // Every callback of the music dial sends the same absolute volume, so a step that
        // writeDataInterval drops is covered by the next one or by the final onFinish value.
        musicVolRollButton.setOnValueListener(object : RollButton.OnValueListener() {
            override fun onAdd(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setVol(progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setVol(progress))
            }

            override fun onFinish(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setVol(progress))
            }
        })
        micVolRollButton.setOnValueListener(object : RollButton.OnValueListener() {
            override fun onAdd(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setMicVol(progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setMicVol(progress))
            }

            override fun onFinish(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setMicVol(progress))
            }
        })
        // The first argument picks the TWS side: 0 is used for the main dial and 1 for the slave
        // dial, matching the 10/0xAB reply in onReceiveData where 1 goes to the slave. These two
        // dials send on onFinish only when isScroll is true.
        micVolMainRollButton.setOnValueListener(object : RollButton.OnValueListener() {
            override fun onAdd(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setTWSMICVol(0, progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setTWSMICVol(0, progress))
            }

            override fun onFinish(progress: Int, isScroll: Boolean) {
                if (isScroll)
                    writeDataInterval(CmdBean.setTWSMICVol(0, progress))
            }
        })
        micVolSlaveRollButton.setOnValueListener(object : RollButton.OnValueListener() {
            override fun onAdd(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setTWSMICVol(1, progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                writeDataInterval(CmdBean.setTWSMICVol(1, progress))
            }

            override fun onFinish(progress: Int, isScroll: Boolean) {
                if (isScroll)
                    writeDataInterval(CmdBean.setTWSMICVol(1, progress))
            }
        })

        // Input model numbers match setCurrentInput indexes: 1 Bt, 2 TF, 3 LineIn, 4 Usb. The
        // selection is updated right away without waiting for the device, and a disabled source
        // only shows a toast.
        inputBt.setOnClickListener {
            if (inputBtEnabled) {
                App.thiz.writeData(CmdBean.setInputModel(1))
                setCurrentInput(1)
            } else ToastUtil.showMessageShort(context, getString(R.string.input_bt_disable_tip))
        }
        inputUsb.setOnClickListener {
            if (inputUsbEnabled) {
                App.thiz.writeData(CmdBean.setInputModel(4))
                setCurrentInput(4)
            } else ToastUtil.showMessageShort(context, getString(R.string.input_usb_disable_tip))
        }
        inputLinein.setOnClickListener {
            if (inputLineInEnabled) {
                App.thiz.writeData(CmdBean.setInputModel(3))
                setCurrentInput(3)
            } else ToastUtil.showMessageShort(context, getString(R.string.input_linein_disable_tip))
        }
        inputTF.setOnClickListener {
            if (inputTFEnabled) {
                App.thiz.writeData(CmdBean.setInputModel(2))
                setCurrentInput(2)
            } else ToastUtil.showMessageShort(context, getString(R.string.input_tf_disable_tip))
        }
        preBt.setOnClickListener {
            App.thiz.writeData(CmdBean.playControl(3))
        }
        nextBt.setOnClickListener {
            App.thiz.writeData(CmdBean.playControl(4))
        }
        // Sends 1 when the button is not selected and 0 when it is, then flips the local state;
        // later replies from the device overwrite it.
        playPauseBt.setOnClickListener {
            App.thiz.writeData(CmdBean.playControl(if (!playPauseBt.isSelected) 1 else 0))
            playPauseBt.isSelected = !playPauseBt.isSelected
        }
        // Returning true consumes every touch event, so the activity starts on the press itself
        // rather than on a click.
        specialBt.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN)
                startActivity(Intent(activity, SpecialtyActivity::class.java))
            true
        }
        settingBt.setOnClickListener {
            startActivity(Intent(activity, SettingActivity::class.java))
        }
        // 取消tws配对
        unPairTWSTv.setOnClickListener {
            (requireActivity() as BaseActivity)
                .showTipPop("", getString(R.string.tws_unpair_tip), {
                    // Runs only when the user confirms the tip. The loading popup is dismissed
                    // when a TWS join (5/0xab) or release (9/0xA3) frame arrives.
                    App.thiz.writeData(CmdBean.unPairTWS())
                    (requireActivity() as BaseActivity).showLoadingPop()
                })
        }
    }

    private fun synEQ() {
        // The flag is set only by the second task, so this early return applies once both sync
        // writes have been sent.
        if (isSynEq) return
        // The custom EQ sync goes out after 100 ms and the mic EQ sync 300 ms after that. Both run
        // on one Timer thread, not the main thread, which ends after the second.
        val timer = Timer()
        // Each sync is skipped when DeviceDynamicInfo says the device does not support that EQ
        // type, but isSynEq is still set afterwards.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (DeviceDynamicInfo.supportCustomEQ)
                    App.thiz.writeData(CmdBean.synchronizeEQ(1))
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        if (DeviceDynamicInfo.supportCustomMicEQ)
                            App.thiz.writeData(CmdBean.synchronizeEQ(2))
                        isSynEq = true
                        timer.cancel()
                    }
                }, 300)
            }
        }, 100)
    }

    // Three groups show in TWS mode and the other three show otherwise, so each layout has exactly
    // one battery, control and mic group visible.
    private fun showTWSView(isTWS: Boolean) {
        batteryLL.visibility = if (isTWS) View.GONE else View.VISIBLE
        TWSBatteryLL.visibility = if (isTWS) View.VISIBLE else View.GONE
        inputLL.visibility = if (isTWS) View.GONE else View.VISIBLE
        twsControlLL.visibility = if (isTWS) View.VISIBLE else View.GONE
        micRL.visibility = if (isTWS) View.GONE else View.VISIBLE
        twsRL.visibility = if (isTWS) View.VISIBLE else View.GONE
    }

    // Frames are matched on the pair buf[1], buf[2]; a frame matching no case is ignored, and most
    // cases read payload bytes from buf[5] and buf[6].
    override fun onReceiveData(buf: ByteArray) {
        //   get the data length
        if (buf.size < 5) return
        // The payload length comes from bytes 3 and 4; the payload itself starts at byte 5, after
        // a five-byte header. A frame without payload carries nothing to show.
        val dataLength = ZLY.bytes2int(
            byteArrayOf(buf[3], buf[4])
        )
        // Frames whose header declares an empty payload stop here, even for commands whose
        // handling would not read the payload.
        if (dataLength == 0) return
        when {
            (buf[1].toInt() and (0xFF)) == 9 //  输入源
                    && (buf[2].toInt() and (0xFF)) == 162 -> {
                //  全部支持的输入源
                val type = buf[5].toInt() and 0xFF
                // Byte 5 names the input source (1 to 4, as in setCurrentInput) and byte 6 equal
                // to 1 marks it supported; any other type value changes nothing.
                val isSupport = buf[6].toInt() and 0xFF == 1

                // Both the local cache and DeviceCurrentValue are written, so the click handlers
                // and any later fragment instance see the same support flags.
                when (type) {
                    1 -> {
                        inputBtEnabled = isSupport
                        DeviceCurrentValue.inputBtEnabled = isSupport
                    }
                    2 -> {
                        inputTFEnabled = isSupport
                        DeviceCurrentValue.inputTFEnabled = isSupport
                    }
                    3 -> {
                        inputLineInEnabled = isSupport
                        DeviceCurrentValue.inputLineInEnabled = isSupport
                    }
                    4 -> {
                        inputUsbEnabled = isSupport
                        DeviceCurrentValue.inputUsbEnabled = isSupport
                    }
                }
            }
            (buf[1].toInt() and (0xFF)) == 5 //  音乐与歌词
                    && (buf[2].toInt() and (0xFF)) == 170 -> {
                // Album and lyric are both reset to the nnll string, and byte 5 becomes the
                // current input source. A value outside 1..4 leaves every input view unselected.
                val album = getString(R.string.nnll)
                DeviceCurrentValue.musicAlbum = album
                val lyric = getString(R.string.nnll)
                DeviceCurrentValue.musicLyric = lyric
                (buf[5].toInt() and 0xFF).also {
                    DeviceCurrentValue.currentInputSource = it
                    setCurrentInput(it)
                }
            }
            (buf[1].toInt() and 0xFF) == 0x0b && (buf[2].toInt() and 0xFF) == 0xA1 -> {//收到音乐音量，当前模式，电池电量
                // Copies the payload only when it fits after the five-byte header: with a 12-byte
                // buffer, lengths 0 to 7 pass and 8 returns.
                if (dataLength !in 0..buf.size - 5) return
                val content = ByteArray(dataLength)
                System.arraycopy(buf, 5, content, 0, dataLength)
                // DeviceCurrentValue.setCurrentValue parses the payload; everything below reads
                // back its fields instead of the raw bytes.
                DeviceCurrentValue.setCurrentValue(content)

                val currentMusicVol = DeviceCurrentValue.currentMusicVol
                val currentMicVol = DeviceCurrentValue.currentMicVol
                val currentTwsSlaveMicVol = DeviceCurrentValue.twsMicVolSlave
                musicVolRollButton.progress = currentMusicVol
                micVolRollButton.progress = currentMicVol
                // In TWS mode the main mic dial mirrors the single mic volume, while the slave
                // dial takes twsMicVolSlave.
                micVolMainRollButton.progress = currentMicVol
                micVolSlaveRollButton.progress = currentTwsSlaveMicVol

                batteryTV.text = "${DeviceCurrentValue.battery}%"
                batteryMainTV.text = "${DeviceCurrentValue.battery}%"
                batterySlaveTV.text = "${DeviceCurrentValue.slaveBattery}%"

                // Level is the percentage divided by 10 with a floor of 1: 57 gives 5, 100 gives
                // 10 and 4 gives 1.
                batteryView.setLevel(if (DeviceCurrentValue.battery < 10) 1 else DeviceCurrentValue.battery / 10)
                batteryMainView.setLevel(if (DeviceCurrentValue.battery < 10) 1 else DeviceCurrentValue.battery / 10)
                batterySlaveView.setLevel(if (DeviceCurrentValue.slaveBattery < 10) 1 else DeviceCurrentValue.slaveBattery / 10)


                // playState 1 selects the button and shows playAnimView, 0 shows pauseAnimView,
                // and any other value hides both animations.
                playPauseBt.isSelected = DeviceCurrentValue.playState == 1
                if (DeviceCurrentValue.playState == 0) {
                    pauseAnimView.visibility = View.VISIBLE
                } else {
                    pauseAnimView.visibility = View.GONE
                }

                if (DeviceCurrentValue.playState == 1) {
                    playAnimView.visibility = View.VISIBLE
                } else {
                    playAnimView.visibility = View.GONE
                }
                showTWSView(DeviceCurrentValue.twsPair)
                // Called after the views are refreshed; it does nothing once isSynEq is true.
                synEQ()
            }
            (buf[1].toInt() and 0xFF) == 0x01 && (buf[2].toInt() and 0xFF) == 0xA1 -> {// 收到其余参数（播放暂停，音量变化，声道）
                // A zero value byte makes the fragment ask for the full parameter set again,
                // whatever byte 5 says.
                if (buf[6] == 0.toByte()) App.thiz.writeData(CmdBean.paramInfo)
                // Byte 5 chooses the field and byte 6 carries its value. In cases 0 and 1, also is
                // applied to the literal byte before the comparison, so its block runs every time:
                // case 0 treats value 0 as playing and case 1 treats value 1 as playing.
                when (buf[5].toInt() and 0xFF) {
                    0 ->
                        playPauseBt.isSelected = buf[6] == 0.toByte() .also { DeviceCurrentValue.playState = if(buf[6] == 0.toByte()) 1 else 0 }
                    1 -> playPauseBt.isSelected = buf[6] == 1.toByte().also { DeviceCurrentValue.playState = if(buf[6] == 1.toByte()) 1 else 0 }
                    2 -> {
                        musicVolRollButton.progress = buf[6].toInt() and (0xFF)
                        DeviceCurrentValue.currentMusicVol = buf[6].toInt() and (0xFF)
                        // When the music volume reaches 1, the 500 ms timer is restarted from the
                        // beginning, and on finish it requests the full parameter set again.
                        if (DeviceCurrentValue.currentMusicVol == 1) {
                            if (volCountDownTimer.isCountDown) volCountDownTimer.cancel()
                            volCountDownTimer.start()
                        }
                    }
                }

                // Repeats the animation rule of the 0x0b/0xA1 case, using playState as possibly
                // just set above.
                if (DeviceCurrentValue.playState == 0) {
                    pauseAnimView.visibility = View.VISIBLE
                } else {
                    pauseAnimView.visibility = View.GONE
                }

                if (DeviceCurrentValue.playState == 1) {
                    playAnimView.visibility = View.VISIBLE
                } else {
                    playAnimView.visibility = View.GONE
                }
            }
            (buf[1].toInt() and (0xFF)) == 5 && (buf[2].toInt() and (0xFF)) == 169 -> {// 收到电池电量
                // Byte 5 is the main battery and drives both the single and the TWS main views; a
                // slave level is read only when the payload is exactly two bytes.
                val mainBattery = buf[5].toInt() and (0xFF)
                batteryTV.text = "$mainBattery%"
                batteryView.setLevel(if (mainBattery < 10) 1 else mainBattery / 10)
                batteryMainTV.text = "$mainBattery%"
                batteryMainView.setLevel(if (mainBattery < 10) 1 else mainBattery / 10)
                DeviceCurrentValue.battery = mainBattery
                if (dataLength == 2) {
                    val slaveBattery = buf[6].toInt() and (0xFF)
                    batterySlaveTV.text = "$slaveBattery%"
                    batterySlaveView.setLevel(if (slaveBattery < 10) 1 else slaveBattery / 10)
                    DeviceCurrentValue.slaveBattery = slaveBattery
                }
            }
            (buf[1].toInt() and (0xFF)) == 0x0A && (buf[2].toInt() and (0xFF)) == 0xA4 -> {//mic音量
                // Only the single-mode mic dial is updated here; the TWS main dial is set by the
                // 10/0xAB frame and the full parameter reply.
                val currentMicVol = buf[5].toInt() and (0xFF)
                micVolRollButton.progress = currentMicVol
                DeviceCurrentValue.currentMicVol = currentMicVol
            }
            //混响
            (buf[1].toInt() and (0xFF)) == 0x03 && (buf[2].toInt() and (0xFF)) == 0xA8 -> {
                // The 0x03 cases below store one payload byte in DeviceCurrentValue without
                // touching this screen; except for this one, each is kept as a flag that is true
                // only when the byte equals 1.
                DeviceCurrentValue.currentWhine = buf[5].toInt() and (0xFF)
            }
            //伴唱
            (buf[1].toInt() and 0xFF) == 0x03 && (buf[2].toInt() and 0xFF) == 0xa9 -> {
                val currentUnderSong = buf[5].toInt() and 0xff
                DeviceCurrentValue.currentUnderSong = currentUnderSong == 1
            }
            //mic优先
            (buf[1].toInt() and 0xFF) == 0x03 && (buf[2].toInt() and 0xFF) == 0xaa -> {
                val micFirst = buf[5].toInt() and 0xff
                DeviceCurrentValue.currentMicFirst = micFirst == 1
            }
            //mic静音
            (buf[1].toInt() and 0xFF) == 0x03 && (buf[2].toInt() and 0xFF) == 0xab -> {
                val micMute = buf[5].toInt() and 0xff
                DeviceCurrentValue.currentMicMute = micMute == 1
            }
            //伴唱静音
            (buf[1].toInt() and 0xFF) == 0x03 && (buf[2].toInt() and 0xFF) == 0xac -> {
                val accompanyMute = buf[5].toInt() and 0xff
                DeviceCurrentValue.currentAccompanyMute = accompanyMute == 1
            }
            //直播适配
            (buf[1].toInt() and 0xFF) == 0x03 && (buf[2].toInt() and 0xFF) == 0xa7 -> {
                val liveMute = buf[5].toInt() and 0xff
                DeviceCurrentValue.currentLiveMute = liveMute == 1
            }
            //获取产品固件版本
            (buf[1].toInt() and 0xFF) == 0x05 && (buf[2].toInt() and 0xFF) == 0xA2 -> {
                // Same fit check as above before the payload is read as a string.
                if (dataLength !in 0..buf.size - 5) return
                val content = ByteArray(dataLength)
                System.arraycopy(buf, 5, content, 0, dataLength)
                // Uses the platform default charset, and every V or v is dropped, so "V1.2.3"
                // becomes "1.2.3".
                val deviceVersion = String(content)
                    .replace("V", "")
                    .replace("v", "")
                DeviceCurrentValue.deviceFirmwareVersion = deviceVersion
                // Nothing more happens unless the current product is flagged for firmware updates.
                if (!App.bleImpl.currentProduct?.isFirmwareUpdate!!) return
                var firmwareVersion =
                    App.bleImpl.currentProduct?.firmwareVersion?.let {
                        if (it.isNotEmpty()) it.last().firmwareVersionNo else "0.0.0.0"
                    } ?: "0.0.0.0"
                // Both strings are compared through the values ZLY.handleVersion returns, and the
                // popup is offered only when the device version is lower.
                var isLessVersion =
                    ZLY.handleVersion(deviceVersion) < ZLY.handleVersion(firmwareVersion)
                if (isLessVersion) {
                    // No popup while the fragment is paused, and none while an earlier one is
                    // still showing; the popup cannot be closed with back or an outside touch.
                    if (!isPause) {
                        otaPop?.run {
                            if (this.isShow) return
                        }
                        otaPop = XPopup.Builder(context)
                            .dismissOnBackPressed(false)
                            .dismissOnTouchOutside(false)
                            .asCustom(OTAPop(activity, deviceVersion, firmwareVersion))
                            .show()
                    }
                }
            }
            //歌曲信息
            (buf[1].toInt() and 0xff) == 0x09 && (buf[2].toInt() and 0xFF) == 0xA1 -> {
                if (dataLength !in 0..buf.size - 5) return
                val content = ByteArray(dataLength)
                System.arraycopy(buf, 5, content, 0, dataLength)
                ZLY.Log("歌曲信息：", ZLY.Bytes2HexString(content))
                // The raw payload is logged as hex before DeviceCurrentValue.setMusicInfo parses
                // it.
                DeviceCurrentValue.setMusicInfo(content)
            }

            //加入tws
            (buf[1].toInt() and 0xff) == 5 && (buf[2].toInt() and 0xFF) == 0xab -> {
                // For the join frame a byte 5 of 0 turns TWS mode on, and any other value turns it
                // off; the loading popup opened by the unpair prompt is closed in either case.
                var mainSlave = buf[5].toInt() and (0xff)
                showTWSView(mainSlave == 0)
                DeviceCurrentValue.twsPair = mainSlave == 0
                (requireActivity() as BaseActivity).dismissLoadingPop()
            }

            //释放tws
            (buf[1].toInt() and 0xff) == 9 && ((buf[2].toInt() and 0xFF) == 0xA3) -> {
                // For the release frame the test is reversed: a byte 5 of 1 keeps TWS mode on, and
                // any other value turns it off.
                var mainSlave = buf[5].toInt() and (0xff)
                showTWSView(mainSlave == 1)
                DeviceCurrentValue.twsPair = mainSlave == 1
                (requireActivity() as BaseActivity).dismissLoadingPop()
            }
            //TWS麦克风音量
            (buf[1].toInt() and 0xff) == 10 && ((buf[2].toInt() and 0xFF) == 0xAB) -> {
                // Byte 5 picks the side and byte 6 the volume; 1 updates the slave dial, and any
                // other value updates the shared mic volume and both dials that show it.
                var leftOrRight = buf[5].toInt() and (0xff)
                var vol = buf[6].toInt() and (0xff)
                if (leftOrRight == 1) {
                    DeviceCurrentValue.twsMicVolSlave = vol
                    micVolSlaveRollButton.progress = vol
                } else {
                    DeviceCurrentValue.currentMicVol = vol
                    micVolRollButton.progress = vol
                    micVolMainRollButton.progress = vol
                }

            }

        }
    }

    override fun onResume() {
        // Clearing isJump lets a tilt open SpecialtyActivity again after returning from it.
        isJump = false
        mSensorManager?.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
        if (App.bleImpl != null && App.bleImpl.currentProduct != null) {
            if (App.bleImpl.currentProduct?.isFirmwareUpdate == true) {
                // The request is delayed by 600 ms and guarded by isResume, so later resumes do
                // not ask for the version again.
                Handler().postDelayed({
                    if (!isResume) {
                        //获取版本号数据
                        App.thiz.writeData(CmdBean.firmwareVersion)
                        isResume = true
                    }
                }, 600)
            }
        }
        super.onResume()
    }

    override fun onPause() {
        // Stops tilt detection while the fragment is not in the foreground.
        mSensorManager?.unregisterListener(sensorListener)
        super.onPause()
    }

    override fun onDestroy() {
        // Dismisses a showing OTA popup so it does not outlive the fragment.
        otaPop?.run { if (this.isShow) this.dismiss() }
        super.onDestroy()
    }

    private fun setCurrentInput(input: Int) {
        // Example: input 2 selects index 1, inputTF, and deselects the other three views.
        inputView.forEachIndexed { index, view -> view.isSelected = (input - 1) == index }
    }

    // Set after the tilt launch and cleared in onResume, so one tilt opens at most one activity
    // per resume.
    private var isJump = false

    //重力感应器变化
    var sensorListener: SensorEventListener = object : SensorEventListener {
        // values[0] is truncated toward zero, so readings from 5.0 up to below 6.0, or from -5.0
        // down to above -6.0, trigger the launch.
        override fun onSensorChanged(event: SensorEvent) {
            val x = event.values[0]
            ZLY.Log(TAG, "onSensorChanged: X:$x")
            ZLY.Log(TAG, "onSensorChanged: Y:" + event.values[1])
            if (x.toInt() == 5 || x.toInt() == -5) {
                if (!isJump) {
                    startActivity(Intent(activity, SpecialtyActivity::class.java))
                    isJump = true
                }
            }
        }

        // Accuracy changes are ignored.
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

        }
    }

    // Without needWriteDataInterval every call writes. With it set, the write and its log happen
    // only while the 60 ms timer is idle, and each such write restarts the timer.
    private fun writeDataInterval(byteArray: ByteArray) {
        // Whether writes are throttled is decided by DeviceDynamicInfo for each call.
        if (!DeviceDynamicInfo.getNeedWriteDataInterval()) {
            App.thiz.writeData(byteArray)
            ZLY.Log(TAG, ZLY.Bytes2HexString(byteArray))
        } else if (!myCountDownTimer.isCountDown) {
            App.thiz.writeData(byteArray)
            myCountDownTimer.cancel()
            myCountDownTimer.start()
            ZLY.Log(TAG, ZLY.Bytes2HexString(byteArray))
        }
    }

    // A 60 ms countdown with no overrides; writeDataInterval only reads isCountDown from it and
    // restarts it after each write.
    private val myCountDownTimer = object : MyCountDownTimer(60L, 60L) {}

    // On finish it calls the base onFinish first and then requests the full parameter set; the
    // 0x01/0xA1 volume case starts it.
    private val volCountDownTimer = object : MyCountDownTimer(500L, 500L) {
        override fun onFinish() {
            super.onFinish()
            App.thiz.writeData(CmdBean.paramInfo)
        }
    }
}
