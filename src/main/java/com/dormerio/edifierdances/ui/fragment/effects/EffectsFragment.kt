/*
 * Runs the effects screen for a connected device, which holds the microphone or EQ presets, five
 * on/off toggles and a grid of ambient sounds with common, favourite and hot tabs. Each user
 * action goes to the device as a CmdBean command through App.thiz.writeData. onReceiveData applies
 * the device's reports back to the same views. The hot list starts from a SharedPreferences cache
 * and is then refreshed by an OkHttp request started in onCreateView, while favourites live in an
 * OnLite table that is read into localAtmosList. The three click listeners are swapped on one
 * FwRvAdapter as the tabs change, so each one reads the list that matches what the adapter shows.
 */
package com.dormerio.edifierdances.ui.fragment.effects

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.pojo.AtmosBean
import com.dormerio.edifierdances.pojo.AtmosBeanLite
import com.dormerio.edifierdances.pojo.CmdBean
import com.dormerio.edifierdances.pojo.DeviceCurrentValue
import com.dormerio.edifierdances.pojo.DeviceDynamicInfo
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.BaseFragment
import com.dormerio.edifierdances.ui.atmos.AtmosPop
import com.dormerio.edifierdances.ui.specialty.SpecialtyActivity
import com.dormerio.edifierdances.ui.splash.SplashActivity
import com.dormerio.edifierdances.utils.AudioManager
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.net.URLConstants
import com.dormerio.edifierdances.view.MyTextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.dravetra.onlite.OnLiteFactory
import com.lxj.xpopup.XPopup
import java.io.IOException
import java.util.Arrays
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Keeps only view-side state in its fields. Device state is read from DeviceCurrentValue and
 * DeviceDynamicInfo when the view is built, and from onReceiveData afterwards.
 */
class EffectsFragment : BaseFragment() {
    /**
     * Stays null unless DeviceDynamicInfo.supportWhine held in onCreateView, and every later call
     * on it goes through ?. so it then does nothing.
     */
    private var micAdapter: MicBsAdapter? = null
    /**
     * Stays null unless DeviceDynamicInfo.supportEQGroup held in onCreateView. The ?. calls on it
     * are then no-ops.
     */
    private var eqAdapter: EqAdapter? = null

    private lateinit var viewModel: EffectsViewModel


    /**
     * One adapter serves all three tabs, and its data and its click listener are always replaced
     * together when the tab changes.
     */
    lateinit var fwRvAdapter: FwRvAdapter

    /**
     * The hot list holds the cached copy from getAtmos at first. It is replaced as a whole, on the
     * UI thread, once the network reply holds published entries.
     */
    var atmosList: MutableList<AtmosBean> = ArrayList<AtmosBean>()
    /**
     * Holds the favourites as last read from the OnLite table, and is read again after each add or
     * remove.
     */
    var localAtmosList: MutableList<AtmosBean> = ArrayList()

    companion object {
        private val TAG = "EffectsFragment"

        fun newInstance() = EffectsFragment()
    }

    private lateinit var audioManager: AudioManager


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.effects_fragment, container, false)
        viewModel = ViewModelProvider(this).get(EffectsViewModel::class.java)

        audioManager = AudioManager.getInstance(App.context)
        // Local playback state is reported to the device, with 0 sent when playback starts and 1
        // when it completes.
        audioManager.setOnPlayListener(object : AudioManager.OnPlayListener {
            override fun onPlay() {
                App.thiz.writeData(CmdBean.notifyPlayLocalAudio(0))
            }

            override fun onCompletion() {
                App.thiz.writeData(CmdBean.notifyPlayLocalAudio(1))
            }
        })
        // The adapters are built before the view exists so that onViewCreated can attach them, and
        // a feature the device lacks leaves its adapter null.
        fwRvAdapter = FwRvAdapter()
        if (DeviceDynamicInfo.supportWhine) {
            micAdapter = MicBsAdapter()
        }
        if (DeviceDynamicInfo.supportEQGroup) {
            eqAdapter = EqAdapter()
        }
        // The request starts here, so its reply can arrive before or after the view is created,
        // and the reply handler therefore looks up the hot tab through view?.
        getAtmos()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hot list's add/remove choice compares against the favourites, so they are read now.
        localAtmosList = OnLiteFactory.create(AtmosBeanLite::class.java).select()

        // The tab group is shown only while the input source is 1, and onReceiveData keeps this in
        // step when the source changes.
        if (DeviceCurrentValue.currentInputSource == 1) {
            requireView().findViewById<RadioGroup>(R.id.fwRg).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<RadioGroup>(R.id.fwRg).setVisibility(View.GONE)
        }

        // Microphone presets win when both features are supported. Both lists share one
        // RecyclerView, with 3 columns for the microphone and 2 for EQ, and the whole block is
        // hidden when neither feature is supported.
        if (DeviceDynamicInfo.supportWhine) {
            requireView().findViewById<RecyclerView>(R.id.micBsRecyclerView)
                .setLayoutManager(StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL))
            requireView().findViewById<RecyclerView>(R.id.micBsRecyclerView).setAdapter(micAdapter)
            micAdapter?.setOnItemClickListener(object : MicBsAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // Adapter positions are 0-based but the device values are 1-based, so the
                    // first item sends 1.
                    App.thiz.writeData(CmdBean.setMicEff(position + 1))
                }
            })
        } else if (DeviceDynamicInfo.supportEQGroup) {
            requireView().findViewById<TextView>(R.id.eqTitTv)
                .setText(getString(R.string.music_effects))
            requireView().findViewById<RecyclerView>(R.id.micBsRecyclerView)
                .setLayoutManager(StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL))
            requireView().findViewById<RecyclerView>(R.id.micBsRecyclerView).setAdapter(eqAdapter)
            eqAdapter?.setOnItemClickListener(object : EqAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // The position is mapped through EqAdapter.positionToEq to the value sent
                    // to the device.
                    App.thiz.writeData(CmdBean.setLocalEq(EqAdapter.positionToEq.get(position)))
                }
            })
        } else {
            requireView().findViewById<LinearLayout>(R.id.micBsLL).setVisibility(View.GONE)
        }

        // Requires the host to be a SpecialtyActivity, and requireNonNull throws if the fragment
        // is not attached.
        requireView().findViewById<MyTextView>(R.id.toningBt)
            .setOnClickListener(View.OnClickListener {
                (Objects.requireNonNull(
                    activity
                ) as SpecialtyActivity).setPager(0)
            })
        // The ambient grid shows five items per row and starts on the common tab, with the local
        // icons and the fw_pk305 names paired by index.
        val gridLayoutManager = GridLayoutManager(
            activity, 5
        )
        requireView().findViewById<RecyclerView>(R.id.fwRecyclerView)
            .setLayoutManager(gridLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.fwRecyclerView).setAdapter(fwRvAdapter)
        val stringArray = requireContext().resources!!.getStringArray(R.array.fw_pk305)
        fwRvAdapter.setData(localImgs, stringArray)
        fwRvAdapter.setOnItemClickListener(commonListener)
        requireView().findViewById<MyTextView>(R.id.normalModel)
            .setOnClickListener(View.OnClickListener { activity?.finish() })

        // Device whine values are 1-based, so currentWhine 3 selects adapter item 2, while the EQ
        // value is passed unchanged.
        micAdapter?.setCurrentMicBs(DeviceCurrentValue.currentWhine - 1)
        eqAdapter?.setCurrentEq(DeviceCurrentValue.currentEq)
        // Toggle states start from the last values held in DeviceCurrentValue.
        requireView().findViewById<TextView>(R.id.undersongBt)
            .setSelected(DeviceCurrentValue.currentUnderSong)
        requireView().findViewById<TextView>(R.id.micFristBt)
            .setSelected(DeviceCurrentValue.currentMicFirst)
        requireView().findViewById<TextView>(R.id.muMicBt)
            .setSelected(DeviceCurrentValue.currentMicMute)
        requireView().findViewById<TextView>(R.id.muAccompanyBt)
            .setSelected(DeviceCurrentValue.currentAccompanyMute)
        requireView().findViewById<TextView>(R.id.muNoiseBt)
            .setSelected(DeviceCurrentValue.currentDenoise)
        // Each toggle sends the opposite of its shown state, 0 if it is selected and 1 if not, and
        // then flips the view at once without waiting for the device. A later report in
        // onReceiveData sets it again from the device's value.
        requireView().findViewById<TextView>(R.id.undersongBt).setOnClickListener(View.OnClickListener {
            App.thiz.writeData(CmdBean.setUndersong(if (requireView().findViewById<TextView>(R.id.undersongBt)
                    .isSelected()
            ) 0 else 1))
            requireView().findViewById<TextView>(R.id.undersongBt)
                .setSelected(!requireView().findViewById<TextView>(R.id.undersongBt).isSelected())
        })
        requireView().findViewById<TextView>(R.id.micFristBt)
            .setOnClickListener(View.OnClickListener {
                App.thiz.writeData(CmdBean.setMicFirst(if (requireView().findViewById<TextView>(R.id.micFristBt)
                        .isSelected()
                ) 0 else 1))
                requireView().findViewById<TextView>(R.id.micFristBt)
                    .setSelected(
                        !requireView().findViewById<TextView>(
                            R.id.micFristBt
                        ).isSelected()
                    )
            })
        requireView().findViewById<TextView>(R.id.muMicBt).setOnClickListener(View.OnClickListener {
            App.thiz.writeData(CmdBean.setMuMic(if (requireView().findViewById<TextView>(R.id.muMicBt)
                    .isSelected()
            ) 0 else 1))
            requireView().findViewById<TextView>(R.id.muMicBt)
                .setSelected(!requireView().findViewById<TextView>(R.id.muMicBt).isSelected())
        })
        requireView().findViewById<TextView>(R.id.muAccompanyBt)
            .setOnClickListener(View.OnClickListener {
                App.thiz.writeData(CmdBean.setMuAccompany(if (requireView().findViewById<TextView>(R.id.muAccompanyBt)
                        .isSelected()
                ) 0 else 1))
                requireView().findViewById<TextView>(R.id.muAccompanyBt)
                    .setSelected(
                        !requireView().findViewById<TextView>(
                            R.id.muAccompanyBt
                        ).isSelected()
                    )
            })
        requireView().findViewById<TextView>(R.id.muNoiseBt)
            .setOnClickListener(View.OnClickListener {
                App.thiz.writeData(CmdBean.setMuNoise(if (requireView().findViewById<TextView>(R.id.muNoiseBt)
                        .isSelected()
                ) 0 else 1))
                requireView().findViewById<TextView>(R.id.muNoiseBt)
                    .setSelected(!requireView().findViewById<TextView>(R.id.muNoiseBt).isSelected())
            })


        // Switching tabs swaps both the adapter data and its click listener, so a click position
        // always indexes the list now shown.
        requireView().findViewById<RadioGroup>(R.id.fwRg).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    // Restores the grid and the local icons with their names, undoing whatever an
                    // empty favourites tab hid.
                    R.id.commonRb -> {
                        requireView().findViewById<RecyclerView>(R.id.fwRecyclerView).setVisibility(View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.emptyLL).setVisibility(View.GONE)
                        val names = requireContext().resources!!.getStringArray(R.array.fw_pk305)
                        fwRvAdapter.setData(localImgs, names)
                        fwRvAdapter.setOnItemClickListener(commonListener)
                    }

                    R.id.favorRb -> {


                        // Favourites are read from the table again on every switch, so changes
                        // made from the hot tab show up here. An empty table shows the empty
                        // layout in place of the grid.
                        localAtmosList = OnLiteFactory.create(AtmosBeanLite::class.java).select()
                        fwRvAdapter.setDataFromNet(localAtmosList)

                        fwRvAdapter.setOnItemClickListener(favorListener)
                        if (localAtmosList.isEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.fwRecyclerView).setVisibility(View.GONE)
                            requireView().findViewById<LinearLayout>(R.id.emptyLL).setVisibility(View.VISIBLE)
                        }


                    }

                    R.id.hotRb -> {

                        // Shows whatever atmosList holds at this moment, which is the cache, the
                        // network list, or an empty list if neither has arrived.
                        requireView().findViewById<RecyclerView>(R.id.fwRecyclerView).setVisibility(View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.emptyLL).setVisibility(View.GONE)
                        fwRvAdapter.setDataFromNet(atmosList)
                        fwRvAdapter.setOnItemClickListener(hotListener)
                    }
                }
            }

        })

    }

    /**
     * Bytes 1 and 2 pick the message and byte 5 holds its value. Each byte is masked with 255 so
     * it reads as 0..255, for example the byte -1 reads as 255. The buffer needs at least six
     * bytes, or the indexing throws.
     */
    override fun onReceiveData(buf: ByteArray) {
        val bs = ByteArray(2)

        bs[0] = buf[3]
        bs[1] = buf[4]
        ZLY.bytes2int(bs)

        if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 161) {
                val currentEq: Int = buf[5].toInt() and 255 // EQ模式
                // The EQ report selects the item directly, without the 1-based shift used for the
                // microphone.
                eqAdapter?.setCurrentEq(currentEq)

        } else if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 168) {
            val currentWhine: Int = buf[5].toInt() and 255
                // The value is shifted to 0-based for the adapter and is also stored, so that a
                // view created later starts on this preset.
                micAdapter?.setCurrentMicBs(currentWhine - 1)
                DeviceCurrentValue.currentWhine = currentWhine

        } else if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 169) {
            val currentUndersong: Int = buf[5].toInt() and 255
                // For this toggle and the ones below, only the value 1 means selected, and any
                // other value clears the selection.
                requireView().findViewById<TextView>(R.id.undersongBt)
                    .setSelected(currentUndersong == 1)

        } else if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 170) {
            val micFirst: Int = buf[5].toInt() and 255
                requireView().findViewById<TextView>(R.id.micFristBt).setSelected(micFirst == 1)

        } else if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 171) {
            val micMute: Int = buf[5].toInt() and 255
                requireView().findViewById<TextView>(R.id.muMicBt).setSelected(micMute == 1)

        } else if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 172) {
            val accompanyMute: Int = buf[5].toInt() and 255
                requireView().findViewById<TextView>(R.id.muAccompanyBt).setSelected(accompanyMute == 1)

        } else if (buf[1].toInt() and 255 == 3 && buf[2].toInt() and 255 == 167) {

            val muNoise: Int = buf[5].toInt() and 255
                requireView().findViewById<TextView>(R.id.muNoiseBt).setSelected(muNoise == 1)

        } else if (buf[1].toInt() and 255 == 5 && buf[2].toInt() and 255 == 170) {
            // On a source change the value is stored for the next view. Leaving source 1 hides the
            // tabs and checks commonRb, which through the tab listener puts the common grid back.
            val currentInputSource: Int = buf[5].toInt() and 255
                DeviceCurrentValue.currentInputSource = currentInputSource
                if (currentInputSource == 1) {
                    requireView().findViewById<RadioGroup>(R.id.fwRg).setVisibility(View.VISIBLE)
                } else {
                    requireView().findViewById<RadioGroup>(R.id.fwRg).setVisibility(View.GONE)
                    requireView().findViewById<RadioButton>(R.id.commonRb).setChecked(true)
                }

        }
    }

    /**
     * Scans localAtmosList one entry at a time. A hot entry counts as a favourite only when its
     * title, sourceLink and gif all match, so an entry whose gif changed reads as new, and an
     * empty list always gives false.
     */
    private fun filterAtmos(atmosBean: AtmosBean): Boolean {
        for (favorite in localAtmosList) {
            if (favorite.title == atmosBean.title && favorite.sourceLink == atmosBean.sourceLink && favorite.gif == atmosBean.gif) {
                return true
            }
        }
        return false
    }

    private fun getAtmos() {
        // The cached list is used first so that the hot tab has content before the network
        // replies, or without the network at all.
        val list: MutableList<AtmosBean>? = SharedPreferencesManger.getList<AtmosBean>("atmos")
        if (list != null) {
                atmosList = list
        }

        // The call is asynchronous, and on failure nothing changes, so the cached list stays in
        // use.
        OkHttpClient().newCall(
            Request.Builder()
                .url(URLConstants.AtmosURL).get()
                .build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val string: String? = response.body()?.string()
                    if (string == null) {
                        return
                    }
                    // Only a body starting with [ is parsed as a JSON array, and any other body is
                    // logged and ignored.
                    if (string.startsWith("[")) {
                        val asJsonArray = JsonParser.parseString(string).asJsonArray
                        // A new list is filled here, so entries are never duplicated and the list
                        // the screen uses changes only on the UI thread. Only entries with
                        // publish == true are kept.
                        val fresh: MutableList<AtmosBean> = ArrayList<AtmosBean>()
                        for (jsonElement in asJsonArray) {
                            if (jsonElement != null) {
                                val atmosBean = Gson().fromJson(
                                    jsonElement, AtmosBean::class.java
                                )
                                if (atmosBean.publish == true) {
                                    fresh.add(atmosBean)
                                }
                            }
                        }
                        // An empty result leaves both atmosList and the cache untouched, so a
                        // reply with no published entries does not wipe the last list.
                        if (fresh.size != 0) {
                            // OkHttp calls back on a background thread, so the list and the
                            // adapter are updated on the UI thread. The adapter is updated only
                            // while the hot tab is showing. Otherwise selecting the hot tab loads
                            // atmosList.
                            activity?.runOnUiThread {
                                atmosList = fresh
                                if (view?.findViewById<RadioButton>(R.id.hotRb)?.isChecked() == true) {
                                    fwRvAdapter.setDataFromNet(
                                        atmosList
                                    )
                                }
                            }


                            // The cache is written on the callback thread with the same list,
                            // ready for the next call to getAtmos.
                            SharedPreferencesManger.putList("atmos", fresh)

                        }
                    } else {
                        ZLY.Log(SplashActivity.TAG, "onResponse: $string")
                    }
                } catch (e: Exception) {
                    // Any exception while reading or parsing the body is only logged under this
                    // fragment's tag.
                    ZLY.Log(TAG, "atmos list: $e")
                }
            }
        })
    }

    /**
     * Holds ten icons in the order of the common grid, where index i goes with name i of fw_pk305
     * and with ambient value i + 1.
     */
    private val localImgs: MutableList<Int> = ArrayList<Int>(
        Arrays.asList<Int>(
            R.mipmap.hy_icon, R.mipmap.zs_icon,
            R.mipmap.gg_icon, R.mipmap.qw_icon,
            R.mipmap.ty_icon, R.mipmap.gz_icon, R.mipmap.fn_icon,
            R.mipmap.hx_icon, R.mipmap.bs_icon, R.mipmap.erg_icon
        )
    )
    private val commonListener: FwRvAdapter.OnItemClickListener = object : FwRvAdapter.OnItemClickListener {
        override fun onItemClick(position: Int) {
            // The command is sent on every click, but the popup shows only when AtmosPop.gifList
            // has an entry at this position. With eight gifs, position 9 sends ambient 10 and
            // shows nothing.
            App.thiz.writeData(CmdBean.setAmbient(position + 1))
            if (AtmosPop.gifList.size <= position) {
                return
            }
                XPopup.setAnimationDuration(100)
                XPopup.Builder(context).dismissOnBackPressed(false).hasShadowBg(false)
                    .asCustom(
                        AtmosPop(
                            context!!,
                            if (AtmosPop.gifList.size > position) AtmosPop.gifList[position] else null
                        )
                    ).show()

        }
    }
    private val favorListener: FwRvAdapter.OnItemClickListener = object : FwRvAdapter.OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Playback goes through audioManager, whose listener reports start and completion to
            // the device. The gif popup is skipped when the entry has an empty or null gif.
            audioManager.playAudio(localAtmosList.get(position).sourceLink)
            if (TextUtils.isEmpty(localAtmosList.get(position).gif)) {
                return
            }

                XPopup.setAnimationDuration(100)
                XPopup.Builder(context).dismissOnBackPressed(false).hasShadowBg(false)
                    .asCustom(
                        AtmosPop(
                            context!!, localAtmosList.get(position).gif!!
                        )
                    ).show()

        }

        // Asks for confirmation first. On confirm, the row is deleted by id on an IO coroutine and
        // the table is read again, and then the adapter and the empty layout are updated on the
        // main thread.
        override fun onItemLongClick(position: Int) {
                (Objects.requireNonNull(
                    activity
                ) as BaseActivity).showTipPop(getString(R.string.remove_favor), String.format(
                    getString(
                        R.string.remove_favor_tip
                    ), localAtmosList.get(position).title
                ), View.OnClickListener {
                    GlobalScope.launch  (Dispatchers.IO) {
                        OnLiteFactory.create(AtmosBeanLite::class.java).delete(AtmosBean().apply {
                            id = localAtmosList.get(position).id
                        })
                        localAtmosList =
                            OnLiteFactory.create(AtmosBeanLite::class.java).select()
                        GlobalScope.launch (Dispatchers.Main) { 
                            fwRvAdapter.setDataFromNet(localAtmosList)
                            if (localAtmosList.isEmpty()) {
                                requireView().findViewById<RecyclerView>(R.id.fwRecyclerView).setVisibility(View.GONE)
                                requireView().findViewById<LinearLayout>(R.id.emptyLL).setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }, true)
            
        }
    }
    /**
     * Works on atmosList, which is what the adapter holds while this listener is set.
     */
    private val hotListener: FwRvAdapter.OnItemClickListener = object : FwRvAdapter.OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Behaves like the favourites click, but for the hot entry at this position.
            audioManager.playAudio(atmosList.get(position).sourceLink)
            if (TextUtils.isEmpty(atmosList.get(position).gif)) {
                return
            }
                XPopup.setAnimationDuration(100)
                XPopup.Builder(context).dismissOnBackPressed(false).hasShadowBg(false)
                    .asCustom(
                        AtmosPop(
                            context!!, atmosList.get(position).gif!!
                        )
                    ).show()

        }

        override fun onItemLongClick(position: Int) {
            // Favourite state is decided when the popup opens and picks its title and text. The
            // confirm action uses that same value, deleting by id if the entry was a favourite and
            // inserting the whole entry if not.
            val isFavorite = filterAtmos(atmosList.get(position))
                (Objects.requireNonNull(
                    activity
                ) as BaseActivity).showTipPop(
                    getString(if (isFavorite) R.string.remove_favor else R.string.add_favor),
                    if ((!isFavorite)) String.format(
                        getString(R.string.add_favor_tip),
                        atmosList.get(position).title
                    ) else String.format(
                        getString(
                            R.string.remove_favor_tip
                        ), atmosList.get(position).title
                    ),
                    View.OnClickListener {
                        GlobalScope.launch (Dispatchers.IO) {
                            if (isFavorite) {
                                OnLiteFactory.create(AtmosBeanLite::class.java)
                                    .delete(AtmosBean().apply {
                                        id = atmosList.get(position).id
                                    })

                            } else {
                                OnLiteFactory.create(AtmosBeanLite::class.java)
                                    .insert(atmosList.get(position))
                            }
                            // Favourites are read again so that the next long press and the
                            // favourites tab see the change. The hot grid is not redrawn because
                            // its list is unchanged.
                            localAtmosList =
                                OnLiteFactory.create(AtmosBeanLite::class.java).select()
                        }
                    },
                    true
                )
            
        }
    }
}
