/*
 * Shows the device's current song, music volume, mic volume and mic delay, and sends the user's
 * changes back as commands through App.thiz.writeData. onViewCreated first fills every control
 * from the shared DeviceCurrentValue and DeviceDynamicInfo objects, then attaches the listeners
 * that write commands, and builds the EQ pager 200 ms later. onReceiveData sorts incoming frames
 * by the bytes at index 1 and 2, stores the new values in DeviceCurrentValue so that a rebuilt
 * view starts from the same state, and refreshes the matching controls. The setup path and the
 * receive path share state only through those global objects and the views.
 */
package com.dormerio.edifierdances.ui.fragment.toning

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.specialty.SpecialtyActivity
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.view.MyTextView
import com.dormerio.edifierdances.view.RollButton
import com.dormerio.edifierdances.view.TextViewSlide

class ToningFragment() : BaseFragment() {

    private lateinit var viewModel: ToningViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.toning_fragment,container,false)
        viewModel =
            ViewModelProvider(this).get(ToningViewModel::class.java)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The text is set only when the album or the lyric is non-empty; if both are empty, the
        // two views keep their layout text.
        val infoYes = TextUtils.isEmpty(DeviceCurrentValue.musicAlbum).not() || TextUtils.isEmpty(DeviceCurrentValue.musicLyric).not()
        if (infoYes){
            requireView().findViewById<TextViewSlide>(R.id.musicName).text = DeviceCurrentValue.musicAlbum
            requireView().findViewById<TextView>(R.id.musicLyric).text = DeviceCurrentValue.musicLyric
        }

        // The EQ pages and their fragments are built 200 ms after the view exists, and the
        // progress bar stays until then; a view gone by then gets none.
        Handler().postDelayed({
            //延迟显示
            if (this@ToningFragment.view == null) return@postDelayed
            requireView().findViewById<ViewPager2>(R.id.eqViewPager).adapter = EqFragmentViewPagerAdapter(this)
            val rl = requireView().findViewById<RelativeLayout>(R.id.rl)
            // The progress bar is a child of rl, so it is taken out of rl once the pager has its
            // adapter.
            rl.removeView(requireView().findViewById(R.id.progressBar))
        },200)


        requireView().findViewById<ViewPager2>(R.id.eqViewPager).orientation = ViewPager2.ORIENTATION_HORIZONTAL//水平滚动, 垂直滚动 ORIENTATION_VERTICAL
        requireView().findViewById<ViewPager2>(R.id.eqViewPager).isUserInputEnabled = false //禁止滑动翻页
        requireView().findViewById<ViewPager2>(R.id.eqViewPager).offscreenPageLimit = 1 //左右加载几个页面到内存

        // The music knob's upper bound is musicMaxVol, while the mic and delay knobs use
        // DeviceDynamicInfo.micVol and micDelay as their maxima.
        requireView().findViewById<RollButton>(R.id.musicVolRollButton).max = DeviceDynamicInfo.musicMaxVol
        requireView().findViewById<RollButton>(R.id.micVolRollButton).max = DeviceDynamicInfo.micVol
        requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).max = DeviceDynamicInfo.micDelay
        val musicVol = DeviceCurrentValue.currentMusicVol
        val micVol = DeviceCurrentValue.currentMicVol
        val sideDelayVol = DeviceCurrentValue.currentMicDelay
        requireView().findViewById<RollButton>(R.id.musicVolRollButton).progress = musicVol
        requireView().findViewById<RollButton>(R.id.micVolRollButton).progress = micVol
        requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).progress = sideDelayVol
        // The button is selected only when playState is exactly 1, and any other value leaves it
        // unselected.
        requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected = DeviceCurrentValue.playState == 1
        // The channel-switch branch of onReceiveData repeats this rule. For example, currentWhine
        // 5 with supportEQGroup false disables the delay knob, and the same channel with
        // supportEQGroup true enables it.
        if (DeviceCurrentValue.currentWhine == 10 || DeviceCurrentValue.currentWhine == 3 || DeviceDynamicInfo.supportEQGroup){
            requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).isSelfEnabled = true
        }else{
            requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).isSelfEnabled = false
        }


        // eqGroup is shown only when supportCustomMicEQ is true and currentWhine is 3, and every
        // other combination hides it.
        if (DeviceDynamicInfo.supportCustomMicEQ){
            if (DeviceCurrentValue.currentWhine == 3){
                requireView().findViewById<RadioGroup>(R.id.eqGroup).visibility = View.VISIBLE
            }else{
                requireView().findViewById<RadioGroup>(R.id.eqGroup).visibility = View.GONE
            }
        }else{
            requireView().findViewById<RadioGroup>(R.id.eqGroup).visibility = View.GONE
        }
        // INVISIBLE keeps the row's space in the layout, so the controls around it do not move
        // when mic delay is unsupported.
        requireView().findViewById<LinearLayout>(R.id.micDelayLL).visibility = if (DeviceDynamicInfo.supportMicDelay) View.VISIBLE else View.INVISIBLE

        // User swiping is disabled, so this group is the only place here that changes the page:
        // musicRb shows page 0 and micRb shows page 1, both without animation.
        requireView().findViewById<RadioGroup>(R.id.eqGroup).setOnCheckedChangeListener { _, checkedId ->
            when(checkedId){
                R.id.musicRb -> requireView().findViewById<ViewPager2>(R.id.eqViewPager).setCurrentItem(0,false)
                R.id.micRb -> requireView().findViewById<ViewPager2>(R.id.eqViewPager).setCurrentItem(1,false)
            }
        }

        // The message is chosen from eqGroup's visibility at the moment of the click. The reset
        // command is written only from the callback given to showTipPop, and the host activity
        // must be a BaseActivity or the cast throws.
        requireView().findViewById<MyTextView>(R.id.resetEq).setOnClickListener {
            (requireActivity() as BaseActivity).showTipPop(getString(R.string.resetEq), getString(if (requireView().findViewById<RadioGroup>(R.id.eqGroup).visibility == View.VISIBLE) R.string.reset_eq_tip else R.string.reset_music_eq_tip),{ App.thiz.writeData(CmdBean.resetEq(3)) }, true)
        }
        // The cast requires the host activity to be a SpecialtyActivity.
        requireView().findViewById<MyTextView>(R.id.effectsBt).setOnClickListener {
            (requireActivity() as SpecialtyActivity).setPager(1)
        }
        requireView().findViewById<MyTextView>(R.id.normalModel).setOnClickListener {
            activity?.finish()
        }
        requireView().findViewById<ImageView>(R.id.preToningBt).setOnClickListener {
            App.thiz.writeData(CmdBean.playControl(3))
        } //上一首
        requireView().findViewById<ImageView>(R.id.nextToningBt).setOnClickListener {
            App.thiz.writeData(CmdBean.playControl(4))
        } //下一首
        requireView().findViewById<ImageView>(R.id.playPauseToningBt).setOnClickListener {
            // The button sends 1 while it is unselected and 0 while it is selected, then flips its
            // own state without waiting for the device. A later play-state frame in onReceiveData
            // can overwrite that state.
            App.thiz.writeData(CmdBean.playControl(if (!requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected) 1 else 0))
            requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected = !requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected
        } //播放 / 暂停


        // Each step up or down sends the new progress at once, and onFinish sends the final
        // progress again only when isScroll is true.
        requireView().findViewById<RollButton>(R.id.musicVolRollButton).setOnValueListener(object : RollButton.OnValueListener(){
            override fun onAdd(progress: Int, isScroll: Boolean) {
                App.thiz.writeData(CmdBean.setVol(progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                App.thiz.writeData(CmdBean.setVol(progress))
            }

            override fun onFinish(progress: Int,isScroll: Boolean) {
                if (isScroll) {
                    App.thiz.writeData(CmdBean.setVol(progress))
                }
            }
        })

        // This follows the same pattern as the music knob, but sends setMicVol.
        requireView().findViewById<RollButton>(R.id.micVolRollButton).setOnValueListener(object : RollButton.OnValueListener(){
            override fun onAdd(progress: Int, isScroll: Boolean) {
                App.thiz.writeData(CmdBean.setMicVol(progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                App.thiz.writeData(CmdBean.setMicVol(progress))
            }

            override fun onFinish(progress: Int,isScroll: Boolean) {
                if (isScroll) {
                    App.thiz.writeData(CmdBean.setMicVol(progress))
                }
            }
        })

        // This follows the same pattern as the music knob, but sends setMicDelay.
        requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).setOnValueListener(object : RollButton.OnValueListener(){
            override fun onAdd(progress: Int, isScroll: Boolean) {
                App.thiz.writeData(CmdBean.setMicDelay(progress))
            }

            override fun onLessen(progress: Int, isScroll: Boolean) {
                App.thiz.writeData(CmdBean.setMicDelay(progress))
            }

            override fun onFinish(progress: Int,isScroll: Boolean) {
                if (isScroll) {
                    App.thiz.writeData(CmdBean.setMicDelay(progress))
                }
            }
        })
    }

    /**
     * Byte 1 and byte 2 pick the message type, bytes 3 and 4 give a length, and the payload starts
     * at index 5. Frames shorter than five bytes are dropped.
     */
    override fun onReceiveData(buf: ByteArray) {
        if (buf.size < 5) return
        // Only the song-info branch and the current-value branch use this length.
        val cmdLen = ZLY.bytes2int(byteArrayOf(buf[3],buf[4]))
        if (buf[1].toInt().and(0xff) == 0x01 && buf[2].toInt().and(0xff) == 0xA1){ // 基础控制
            // Byte 5 selects the sub-type and byte 6 carries its value. The two play-state
            // sub-types test opposite values: under 0x00 a value of 0 selects the button, while
            // under 0x01 a value of 1 selects it.
            when(buf[5].toInt().and(0xff)){
                0x00 -> {
                    requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected = buf[6].toInt() == 0x00
                }
                0x01 -> { //播放/暂停
                    requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected = buf[6].toInt() == 0x01
                }
                0x02 -> { //音乐音量
                    // Stored too, so a rebuilt view shows the same volume.
                    DeviceCurrentValue.currentMusicVol = buf[6].toInt().and(0xff)
                    requireView().findViewById<RollButton>(R.id.musicVolRollButton).progress = buf[6].toInt().and(0xff)
                }
            }
        }
        else if (buf[1].toInt().and(0xff) == 0x0A && buf[2].toInt().and(0xff) == 0xA4){ // 麦克风 （音量）
            // Masking with 0xff reads the byte as unsigned, so a raw byte of -1 becomes 255.
            val micVol = (buf[5].toInt().and(0xff))
            DeviceCurrentValue.currentMicVol = micVol
            requireView().findViewById<RollButton>(R.id.micVolRollButton).progress = micVol
        }
        else if (buf[1].toInt().and(0xff) == 0x0A && buf[2].toInt().and(0xff) == 0xA6){ // 话筒延时 （音量）
            val micVol = (buf[5].toInt().and(0xff))
            ZLY.Log("话筒延时：",micVol.toString())
            DeviceCurrentValue.currentMicDelay = micVol
            requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).progress = micVol
        }
        else if (buf[1].toInt().and(0xff) == 0x09 && buf[2].toInt().and(0xff) == 0xA1){ //歌曲变化
            // The length must fit inside the bytes after the header. For example, a 20-byte frame
            // allows cmdLen from 0 to 15.
            if (cmdLen < 0 || cmdLen > buf.size - 5) return
            val songInfo = ByteArray(cmdLen)
            System.arraycopy(buf,5,songInfo,0,cmdLen)
            ZLY.Log("歌曲信息：", ZLY.Bytes2HexString(songInfo))
            // The view reads musicAlbum and musicLyric back from DeviceCurrentValue after
            // setMusicInfo has consumed the payload.
            DeviceCurrentValue.setMusicInfo(songInfo)
            requireView().findViewById<TextViewSlide>(R.id.musicName).text = DeviceCurrentValue.musicAlbum
            requireView().findViewById<TextView>(R.id.musicLyric).text = DeviceCurrentValue.musicLyric
        }
        else if (buf[1].toInt().and(0xff) == 0x05 && buf[2].toInt().and(0xff) == 0xAA){ // 清除歌曲
            // The nnll string is written both to the views and to the stored fields, so a rebuilt
            // view shows the same text through the non-empty check in onViewCreated.
            requireView().findViewById<TextViewSlide>(R.id.musicName).text = getString(R.string.nnll)
            requireView().findViewById<TextView>(R.id.musicLyric).text = getString(R.string.nnll)
            DeviceCurrentValue.musicAlbum = getString(R.string.nnll)
            DeviceCurrentValue.musicLyric = getString(R.string.nnll)
        }
        else if (buf[1].toInt().and(0xff) == 0x03 && buf[2].toInt().and(0xff) == 0xA8){ // 通道切换
            // The channel id is stored first, because both checks below read it from
            // DeviceCurrentValue.
            val id = (buf[5].toInt().and(0xff))
            DeviceCurrentValue.currentWhine = id
            // As at startup, channels 10 and 3, or supportEQGroup, enable the delay knob.
            if (DeviceCurrentValue.currentWhine != 10 && DeviceCurrentValue.currentWhine != 3 && !DeviceDynamicInfo.supportEQGroup){
                requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).isSelfEnabled = false
            }else{
                requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).isSelfEnabled = true
            }
            // This uses the same condition that decides eqGroup's visibility in onViewCreated.
            if (DeviceCurrentValue.currentWhine == 3 && DeviceDynamicInfo.supportCustomMicEQ){
                requireView().findViewById<RadioGroup>(R.id.eqGroup).visibility = View.VISIBLE
            }else{
                // Checking musicRb fires the group's listener, which returns the pager to page 0
                // before the group is hidden. Without it, the mic page could stay on screen with
                // no way back.
                requireView().findViewById<RadioButton>(R.id.musicRb).isChecked = true
                requireView().findViewById<RadioGroup>(R.id.eqGroup).visibility = View.GONE
            }
        }
        else if (buf[1].toInt().and(0xff) == 0x0B && buf[2].toInt().and(0xff) == 0xA1){ // 当前值
            // This applies the same bounds rule as the song-info branch.
            if (cmdLen < 0 || cmdLen > buf.size - 5) return
            val currentValue = ByteArray(cmdLen)
            System.arraycopy(buf,5,currentValue,0,cmdLen)
            // setCurrentValue updates the fields that are read back just below to refresh all
            // three knobs and the play button.
            DeviceCurrentValue.setCurrentValue(currentValue)
            //音量 / 麦克风 / 话筒延时
            val musicVol = DeviceCurrentValue.currentMusicVol
            val micVol = DeviceCurrentValue.currentMicVol
            val sideDelayVol = DeviceCurrentValue.currentMicDelay
            requireView().findViewById<RollButton>(R.id.musicVolRollButton).progress = musicVol
            requireView().findViewById<RollButton>(R.id.micVolRollButton).progress = micVol
            requireView().findViewById<RollButton>(R.id.micDelayVolRollButton).progress = sideDelayVol
            requireView().findViewById<ImageView>(R.id.playPauseToningBt).isSelected = DeviceCurrentValue.playState == 1
        }
    }

    companion object {
        /**
         * This creates a fragment with no arguments, since all its starting state comes from the
         * global device objects.
         */
        fun newInstance() =
            ToningFragment()
    }
}
