/*
 * Shows nine microphone EQ bars, restores their gains from the "mic_eq" preference list, and sends
 * each change to the device through App.thiz.writeData while saving it back to that list. Each
 * bar's tag holds its 1-based band number, which indexes both eqHzs and the stored list. Device
 * replies arrive in onReceiveData: a 0x03/0xAE frame reports a reset result, and a 0x03/0xA4 frame
 * with 0x02 at byte 5 carries per-band gains that are pushed into the bars. Until onViewCreated
 * builds eqBarList, the restore and any reply find it null and touch no bar.
 */
package com.dormerio.edifierdances.ui.fragment.toning.mic_eq

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ToastUtil
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.view.EQBar
import kotlinx.android.synthetic.main.mic_eq_fragment.*

class MicEqFragment : BaseFragment(), EQBar.OnValueListener {

    companion object {
        fun newInstance() =
            MicEqFragment()
    }

    private lateinit var eqViewModel: MicEqViewModel

    // Band frequencies in Hz, indexed by tag - 1, so tag 1 maps to 62 and tag 9 to 16000.
    private lateinit var eqHzs: List<Int>

    // Null until onViewCreated; holds the nine bars in band order, so list index i belongs to tag
    // i + 1.
    private  var eqBarList:List<EQBar>? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.mic_eq_fragment, container, false)
        eqViewModel = ViewModelProvider(this).get(MicEqViewModel::class.java)
        eqHzs = mutableListOf(62,125,250,500,1000,2000,4000,8000,16000)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eqBarList = mutableListOf<EQBar>(eqBar1,eqBar2,eqBar3,eqBar4,eqBar5,eqBar6,eqBar7,eqBar8,eqBar9)
        //初始化EQ
        eqBarList?.forEachIndexed { index, eqBar ->
            eqBar.setRange(DeviceDynamicInfo.micEQGainMin.toInt(),DeviceDynamicInfo.micEqGainMax.toInt())
            eqBar.setOnValueListener(this)
            // The 1-based tag is how value() finds both the band number for the command and the
            // slot in the saved list.
            eqBar.tag = index+1
        }
        // Restoring saved gains is posted to run 100 ms later on this thread's looper rather than
        // inline.
        Handler().postDelayed({
            setEq()
        },100)
    }

    // Reads the saved gains, falls back to nine zeros when nothing is stored, writes the list back
    // so value() later finds it, then gives bar i entry i.
    private fun setEq(){
        var savedList = SharedPreferencesManger.getListNotNull("mic_eq")
        if (savedList.size == 0){
            savedList  = mutableListOf(0,0,0,0,0,0,0,0,0)
        }
        SharedPreferencesManger.putList("mic_eq",savedList)
        eqBarList?.forEachIndexed { index, eqBar ->
            eqBar.setValue(savedList.get(index))
        }
    }

    // Sends setEQ with selector 2, the band number and its frequency, then stores v at index tag -
    // 1; for tag 3 and v = -4 the command carries 250 Hz and entry 2 becomes -4.
    override fun value(v: Int, eqBar: EQBar) {
        val tag = eqBar.tag as Int
        App.thiz.writeData(CmdBean.setEQ(2, tag, eqHzs.get(tag - 1), v))
        var savedList = SharedPreferencesManger.getListNotNull("mic_eq")
        if (savedList.size == 0){
            savedList = mutableListOf(0,0,0,0,0,0,0,0,0)
            SharedPreferencesManger.putList("mic_eq", savedList)
        }
        savedList.set(tag -1 ,v)
        SharedPreferencesManger.putList("mic_eq",savedList)
    }

    override fun onReceiveData(buf: ByteArray) {

        // Byte 1 = 0x03 with byte 2 = 0xAE is the reset reply; byte 5 = 0x01 zeroes every bar and
        // the saved list, anything else shows the reset_error toast.
        if (buf[1].toUByte().toInt() == 0x03 && buf[2].toUByte().toInt() == 0xAE){
            if (buf[5].toUByte().toInt() == 0x01){
                eqBarList?.forEach {
                    it.setValue(0)
                }
                SharedPreferencesManger.putList("mic_eq",mutableListOf(0,0,0,0,0,0,0,0,0))
            }else{
                ToastUtil.showMessage(activity, getString(R.string.reset_error), Toast.LENGTH_LONG)
            }
        }else if (buf[1].toUByte().toInt() == 0x03 && buf[2].toUByte().toInt() == 0xA4 && buf[5].toUByte().toInt() == 0x02){
            // Byte 6 is the record count and seven-byte records start at byte 7, so a count of 9
            // spans bytes 7 to 69.
            val length = buf[6].toUByte().toInt()
            val eqArray = ByteArray(length * 7)
            System.arraycopy(buf,7,eqArray,0,length * 7)
            ZLY.Log("测试EQ","麦克风buf: ${ZLY.Bytes2HexString(buf)}")
            ZLY.Log("测试EQ","麦克风eqArray: ${ZLY.Bytes2HexString(eqArray)}")
            if (length > 0){
                for (i in 0 until length){
                    val tempArray = ByteArray(7)
                    System.arraycopy(eqArray,7 * i,tempArray,0,tempArray.size)
                    // Record byte 0 is the 1-based band number, matching the bar tags.
                    val pos = tempArray[0].toUByte().toInt()
                    // Bytes 4 and 5 hold the gain as a 16-bit value combined by ZLY.bytes2int.
                    var range = ZLY.bytes2int(byteArrayOf(tempArray[4],tempArray[5]))

                    // The top bit marks a negative gain and the rest is tenths, so 32798 gives -3
                    // and 50 gives 5; 35 gives 3 because the float is truncated toward zero.
                    eqBarList?.get(pos  - 1)?.setValue(if (range >= 32768) {(range- 32768).toFloat() / (-10)}else{range.toFloat() / 10}.toInt())

                }
            }
        }

    }



}
