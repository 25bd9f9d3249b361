// Stands in for the Kotlin Android Extensions synthetic accessors of layout main_fragment3.
package kotlinx.android.synthetic.main.main_fragment3

import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.view.BatteryView
import com.dormerio.edifierdances.view.RollButton

/**
 * Each read searches the view tree anew, unlike the plugin's accessors, which cache found views
 * per fragment; and requireView throws IllegalStateException while the fragment has no view, where
 * the plugin's accessor gives null.
 */
val Fragment.deviceName: TextView get() = requireView().findViewById(R.id.deviceName)
val Fragment.inputBt: TextView get() = requireView().findViewById(R.id.inputBt)
val Fragment.inputTF: TextView get() = requireView().findViewById(R.id.inputTF)
val Fragment.inputLinein: TextView get() = requireView().findViewById(R.id.inputLinein)
val Fragment.inputUsb: TextView get() = requireView().findViewById(R.id.inputUsb)
val Fragment.musicVolRollButton: RollButton get() = requireView().findViewById(R.id.musicVolRollButton)
val Fragment.micVolRollButton: RollButton get() = requireView().findViewById(R.id.micVolRollButton)
val Fragment.micVolMainRollButton: RollButton get() = requireView().findViewById(R.id.micVolMainRollButton)
val Fragment.micVolSlaveRollButton: RollButton get() = requireView().findViewById(R.id.micVolSlaveRollButton)
val Fragment.preBt: TextView get() = requireView().findViewById(R.id.preBt)
val Fragment.nextBt: TextView get() = requireView().findViewById(R.id.nextBt)
val Fragment.playPauseBt: TextView get() = requireView().findViewById(R.id.playPauseBt)
val Fragment.specialBt: TextView get() = requireView().findViewById(R.id.specialBt)
val Fragment.settingBt: TextView get() = requireView().findViewById(R.id.settingBt)
val Fragment.unPairTWSTv: TextView get() = requireView().findViewById(R.id.unPairTWSTv)
val Fragment.batteryLL: LinearLayout get() = requireView().findViewById(R.id.batteryLL)
val Fragment.TWSBatteryLL: LinearLayout get() = requireView().findViewById(R.id.TWSBatteryLL)
val Fragment.inputLL: LinearLayout get() = requireView().findViewById(R.id.inputLL)
val Fragment.twsControlLL: LinearLayout get() = requireView().findViewById(R.id.twsControlLL)
val Fragment.micRL: RelativeLayout get() = requireView().findViewById(R.id.micRL)
val Fragment.twsRL: LinearLayout get() = requireView().findViewById(R.id.twsRL)
val Fragment.batteryTV: TextView get() = requireView().findViewById(R.id.batteryTV)
val Fragment.batteryMainTV: TextView get() = requireView().findViewById(R.id.batteryMainTV)
val Fragment.batterySlaveTV: TextView get() = requireView().findViewById(R.id.batterySlaveTV)
val Fragment.batteryView: BatteryView get() = requireView().findViewById(R.id.batteryView)
val Fragment.batteryMainView: BatteryView get() = requireView().findViewById(R.id.batteryMainView)
val Fragment.batterySlaveView: BatteryView get() = requireView().findViewById(R.id.batterySlaveView)
val Fragment.pauseAnimView: TextView get() = requireView().findViewById(R.id.pauseAnimView)
val Fragment.playAnimView: TextView get() = requireView().findViewById(R.id.playAnimView)
