/*
 * Drives nine music EQ bars: it restores gains from the "music_eq" preference list, and on each
 * bar change it sends a setEQ command with selector 1 and stores the new gain in that list. Bar
 * tags carry 1-based band numbers that pick the frequency in eqHzs and the slot in the stored
 * list. onReceiveData handles two device frames, a 0x03/0xAE reset result and a 0x03/0xA4 gain
 * report with 0x01 at byte 5, and applies them to the bars and the saved list. eqBarList stays
 * null until onViewCreated, so earlier replies change no bar.
 */
package com.dormerio.edifierdances.ui.fragment.toning.music_eq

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
import kotlinx.android.synthetic.main.music_eq_fragment.*

class MusicEqFragment : BaseFragment(), EQBar.OnValueListener {

    companion object {
        fun newInstance() =
            MusicEqFragment()
    }

    // Band frequencies in Hz, set in onCreateView; value() dereferences it with !!, so it must be
    // filled before any bar reports a change.
    private var eqHzs: List<Int>? = null

    // Built in onViewCreated in band order, so index i is the bar tagged i + 1.
    private var eqBarList: List<EQBar>? = null

    private lateinit var viewModel: MusicEqViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.music_eq_fragment, container, false)
        viewModel = ViewModelProvider(this).get(MusicEqViewModel::class.java)
        eqHzs = mutableListOf(62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        eqBarList = mutableListOf<EQBar>(eqBar1, eqBar2, eqBar3, eqBar4, eqBar5, eqBar6, eqBar7, eqBar8, eqBar9)
        //初始化EQ
        eqBarList?.forEachIndexed { index, eqBar ->
            eqBar.setRange(DeviceDynamicInfo.eqGainMin.toInt(), DeviceDynamicInfo.eqGainMax.toInt())
            eqBar.setOnValueListener(this)
            // Tags run 1 to 9; value() subtracts one to reach eqHzs and the saved list.
            eqBar.tag = index + 1
        }
        // The restore from preferences is posted for 100 ms later on this thread's looper.
        Handler().postDelayed({
            setEq()
        }, 100)

    }

    // When no list is stored, nine zeros are used and written back, so the list exists before
    // value() reads it; bar i then takes entry i.
    private fun setEq() {
        var savedList = SharedPreferencesManger.getListNotNull("music_eq")
        if (savedList.size == 0) {
            savedList = mutableListOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
        }
        SharedPreferencesManger.putList("music_eq", savedList)
        eqBarList?.forEachIndexed { index, eqBar ->
            eqBar.setValue(savedList.get(index))
        }
    }


    //值改变回调
    override fun value(v: Int, eqBar: EQBar) {
        // The tag set in onViewCreated gives the band; tag 5 selects 1000 Hz and saved index 4.
        val tag = eqBar.tag as Int
        // Selector 1 here, where the microphone screen sends 2.
        App.thiz.writeData(CmdBean.setEQ(1, tag, eqHzs!!.get(tag - 1), v))
        // Re-reads the stored list each time, seeding nine zeros first if it is empty, so the
        // write below lands in an existing slot.
        var savedList = SharedPreferencesManger.getListNotNull("music_eq")
        if (savedList.size == 0) {
            savedList = mutableListOf(0, 0, 0, 0, 0, 0, 0, 0, 0)
            SharedPreferencesManger.putList("music_eq", savedList)
        }
        savedList.set(tag - 1, v)
        SharedPreferencesManger.putList("music_eq", savedList)
    }

    override fun onReceiveData(buf: ByteArray) {
        // Reset reply: 0x01 at byte 5 clears all bars and stores nine zeros, any other value shows
        // the reset_error toast.
        if (buf[1].toUByte().toInt() == 0x03 && buf[2].toUByte().toInt() == 0xAE) {
            if (buf[5].toUByte().toInt() == 0x01) {
                eqBarList?.forEach {
                    it.setValue(0)
                }
                SharedPreferencesManger.putList("music_eq", mutableListOf(0, 0, 0, 0, 0, 0, 0, 0, 0))
            } else {
                ToastUtil.showMessage(activity, getString(R.string.reset_error), Toast.LENGTH_LONG)
            }
        } else if (buf[1].toUByte().toInt() == 0x03 && buf[2].toUByte().toInt() == 0xA4 && buf[5].toUByte().toInt() == 0x01) {
            // Record count from byte 6; records are seven bytes each and begin at byte 7, so two
            // records occupy bytes 7 to 20.
            val length = buf[6].toUByte().toInt()
            val eqArray = ByteArray(length * 7)
            System.arraycopy(buf, 7, eqArray, 0, length * 7)
            ZLY.Log("测试EQ", "音乐buf: ${ZLY.Bytes2HexString(buf)}")
            ZLY.Log("测试EQ", "音乐eqArray: ${ZLY.Bytes2HexString(eqArray)}")
            if (length > 0) {
                for (i in 0 until length) {
                    val tempArray = ByteArray(7)
                    System.arraycopy(eqArray, 7 * i, tempArray, 0, tempArray.size)
                    // The first record byte is the band number, 1 to 9, used as tag - 1 into
                    // eqBarList.
                    val pos = tempArray[0].toUByte().toInt()
                    // The gain sits in record bytes 4 and 5, merged into one value by
                    // ZLY.bytes2int.
                    val range = ZLY.bytes2int(byteArrayOf(tempArray[4], tempArray[5]))
                    // Values at or above 0x8000 are negative tenths and others positive tenths:
                    // 0x8014 gives -2, 0x0019 gives 2 after truncation.
                    eqBarList?.get(pos - 1)
                        ?.setValue(if (range >= 0x8000) {
                            (range - 0x8000).toFloat() / (-10)
                        } else {
                            range.toFloat() / 10
                        }.toInt())
                }

            }
        }
    }

}
