/*
 * Shows the account screen, with a login or account-settings button, the user's name and avatar,
 * and links to the device-support, about and Q&A screens. On every resume it asks the server
 * whether the stored token is valid, sets App.isLogin from the answer and fills the header from
 * the cached name and avatar. Logout runs its own async task, while logoff goes through
 * MeinViewModel and reports back through LiveData. Both successful paths do the same reset: clear
 * the token, name and avatar preferences, restore the default UI, log out of QQ and detach the
 * WeChat API.
 */
package com.dormerio.edifierdances.ui.fragment.mein

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.R
import com.dormerio.edifierdances.ui.BaseActivity
import com.dormerio.edifierdances.ui.about.AboutAsActivity
import com.dormerio.edifierdances.ui.login.LoginAc
import com.dormerio.edifierdances.ui.login.asynctask.IDataPopulate
import com.dormerio.edifierdances.ui.login.asynctask.StandardJsonServiceAsyncTask
import com.dormerio.edifierdances.ui.login.bean.CheckTokenRsqBean
import com.dormerio.edifierdances.ui.login.executor.CheckTokenIsValidExecutor
import com.dormerio.edifierdances.ui.login.executor.LogoutExecutor
import com.dormerio.edifierdances.ui.qa.QaActivity
import com.dormerio.edifierdances.ui.supportdevice.SupportDeviceActivity
import com.dormerio.edifierdances.utils.AuthInfo
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.net.IExecutor
import com.dormerio.edifierdances.utils.net.ResponseDataBean
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.tencent.mm.sdk.openapi.IWXAPI
import com.tencent.mm.sdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import de.hdodenhof.circleimageview.CircleImageView

class MeinFragment : Fragment() {
    companion object {
        /**
         * Passed to both async tasks as their tag.
         */
        val TAG = "MeinFragment"
        fun newInstance() = MeinFragment()
    }

    private lateinit var viewModel: MeinViewModel

    /**
     * Each call to execLogout or execCheckTokenIsValid overwrites its field with a new task, so
     * the field only holds the latest request.
     */
    private var checkTokenIsValidTask: StandardJsonServiceAsyncTask<ResponseDataBean<Any>>? = null
    private var logoutTask: StandardJsonServiceAsyncTask<ResponseDataBean<Any>>? = null

    /**
     * Both SDK handles are assigned in onCreateView; because they are lateinit, the logout reset
     * would throw if it ran before that.
     */
    lateinit var mTencent: Tencent
    lateinit var mApi: IWXAPI

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflate = inflater.inflate(R.layout.mein_fragment, container, false)

        // Scoped to this fragment, so the view model and its LiveData outlive view recreation, and
        // the observers below are registered again for each new view.
        viewModel = ViewModelProvider(this).get(MeinViewModel::class.java)

        mTencent = Tencent.createInstance(AuthInfo.QQ_ID, activity)

        mApi = WXAPIFactory.createWXAPI(activity, AuthInfo.WECHAT_ID,true)
        mApi.registerApp(AuthInfo.WECHAT_ID)

        // Observed with viewLifecycleOwner, so updates arrive only while the view exists; a
        // successful logoff applies the same reset as a successful logout.
        viewModel.logoffLiveData.observe(viewLifecycleOwner){
            if(it.isSuccess){
                view?.findViewById<TextView>(R.id.logout)?.text = resources.getString(R.string.login_btn)
                view?.findViewById<TextView>(R.id.userName)?.text = ""
                view?.findViewById<TextView>(R.id.userId)?.text = ""
                view?.findViewById<CircleImageView>(R.id.userVia)?.setImageResource(R.mipmap.app_icon)
                App.isLogin = false
                // Empty strings are what the token check later reads back, and an empty "via"
                // makes it show the default icon.
                SharedPreferencesManger.putString("token", "")
                SharedPreferencesManger.putString("name", "")
                SharedPreferencesManger.putString("via", "")
                //qq登出
                mTencent.logout(App.context)
                //wechat登出
                mApi.detach()
            }
        }

        // Only LOGOFF network errors raise a toast here; other event values from the view model
        // are ignored.
        viewModel.networkErrorLiveData.observe(viewLifecycleOwner){
            if(it == MeinViewModel.EVENT.LOGOFF){
                ZLY.showShorttimeToast(App.context, getString(R.string.text_network_exception))
            }
        }

        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // App.isLogin is set by the token check in onResume. Until that reply arrives, the button
        // acts on the previous value.
        view.findViewById<TextView>(R.id.logout)?.setOnClickListener {
            if (App.isLogin) {
                accountSettingsPop()
            } else {
                startActivity(Intent(activity, LoginAc::class.java))
            }
        }
        view.findViewById<TextView>(R.id.supportDeviceBt)?.setOnClickListener {
            startActivity(Intent(activity, SupportDeviceActivity::class.java))
        }
        view.findViewById<TextView>(R.id.aboutAsBt)?.setOnClickListener {
            startActivity(Intent(activity, AboutAsActivity::class.java))
        }
        view.findViewById<TextView>(R.id.qaBt)?.setOnClickListener {
            startActivity(Intent(activity, QaActivity::class.java))
        }

    }

    /**
     * Bottom sheet with cancel, logout and logoff. Both confirm dialogs cast the host to
     * BaseActivity, so this fragment needs such an activity.
     */
    private fun accountSettingsPop() {

        XPopup.Builder(requireContext())
            .asCustom(object : BottomPopupView(requireContext()) {

                override fun getImplLayoutId() = R.layout.account_setting_pop_layout

                override fun onCreate() {
                    super.onCreate()
                    findViewById<TextView>(R.id.cancelTv).setOnClickListener {
                        dismiss()
                    }
                    // The sheet closes first, and the token is read only when the user confirms,
                    // so the latest stored value is sent.
                    findViewById<TextView>(R.id.logoutTv).setOnClickListener {
                        dismiss()
                        (activity as BaseActivity).showTipPop(
                            getString(R.string.logout_btn),
                            getString(R.string.logout_prompt),
                            {
                                val token = SharedPreferencesManger.getString("token")
                                execLogout(token)
                            })
                    }
                    // Logoff uses the longer showTipPop overload with custom button labels; the
                    // trailing lambda runs on confirm and hands the token to the view model.
                    findViewById<TextView>(R.id.logoffTv).setOnClickListener {
                        dismiss()
                        (activity as BaseActivity).showTipPop(
                            getString(R.string.account_logoff),
                            getString(R.string.logoff_tip),
                            null,
                            false,
                            getString(R.string.logoff_bt),
                            getString(R.string.cancel)
                        ) {
                            val token = SharedPreferencesManger.getString("token")
                            viewModel.execLogoff(token)
                        }
                    }
                }
            })
            .show()
    }

    /**
     * Running on each resume means that returning from LoginAc or another screen refreshes the
     * login state and header.
     */
    override fun onResume() {
        super.onResume()

        execCheckTokenIsValid()
    }

    /**
     * Builds a LogoutExecutor around the given token and wraps it in a task whose callback resets
     * the UI and stored state on success.
     */
    fun execLogout(token: String) {
        val executor = LogoutExecutor(token)
        logoutTask = object :
            StandardJsonServiceAsyncTask<ResponseDataBean<Any>>(executor, object :
                IDataPopulate<ResponseDataBean<Any>> {
                override fun onData(
                    provider: IExecutor<ResponseDataBean<Any>>,
                    result: ResponseDataBean<Any>?
                ) {
                    // A null result or a non-success result leaves the login state and UI
                    // untouched.
                    if (result == null)
                        return

                    if (result.isSuccess) {
                        //更新登陆状态显示
                        view?.findViewById<TextView>(R.id.logout)?.text =
                            resources.getString(R.string.login_btn)
                        //清除之前登陆缓存
                        view?.findViewById<TextView>(R.id.userName)?.text = ""
                        view?.findViewById<TextView>(R.id.userId)?.text = ""
                        view?.findViewById<CircleImageView>(R.id.userVia)
                            ?.setImageResource(R.mipmap.app_icon)
                        App.isLogin = false
                        SharedPreferencesManger.putString("token", "")
                        SharedPreferencesManger.putString("name", "")
                        SharedPreferencesManger.putString("via", "")
                        //qq登出
                        mTencent.logout(App.context)
                        //wechat登出
                        mApi.detach()
                    }
                }
            }, App.context, TAG) {
            // Network failures only show a toast; the user stays logged in locally.
            override fun onNetworkError() {
                super.onNetworkError()

                ZLY.showShorttimeToast(App.context, getString(R.string.text_network_exception))
            }
        }
        logoutTask!!.exec()
    }

    /**
     * Asks the server about the token and updates App.isLogin and the header from the reply.
     */
    private fun execCheckTokenIsValid() {
        val executor = CheckTokenIsValidExecutor()
        checkTokenIsValidTask = object : StandardJsonServiceAsyncTask<ResponseDataBean<Any>>(
            executor, object :
                IDataPopulate<ResponseDataBean<Any>> {
                override fun onData(
                    provider: IExecutor<ResponseDataBean<Any>>,
                    result: ResponseDataBean<Any>?
                ) {
                    if (result == null) {
                        return
                    }

                    if (result.isSuccess) {
                        // A success with no payload changes nothing.
                        if (result.result == null)
                            return
                        val tokenState = result.result as CheckTokenRsqBean
                        // By this branch, isInvalid == 0 means logged out and any other value,
                        // e.g. 1, means logged in.
                        if (tokenState.isInvalid == 0) {
                            //未登陆状态
                            App.isLogin = false
                            //清空用户名
                            view?.findViewById<TextView>(R.id.userName)?.text = ""
                            view?.findViewById<CircleImageView>(R.id.userVia)
                                ?.setImageResource(R.mipmap.app_icon)
                            //更新登陆状态文字显示
                            view?.findViewById<TextView>(R.id.logout)?.text =
                                resources.getString(R.string.login_btn)
                            //清除之前登陆缓存
                            SharedPreferencesManger.putString("token", "")
                        }
                        //已登陆
                        else {
                            App.isLogin = true

                            // Name and avatar come from preferences, not from this reply, so the
                            // header shows whatever was cached at login.
                            val via = SharedPreferencesManger.getString("via")
                            val name = SharedPreferencesManger.getString("name")
                            // A literal "null" string and an empty string both count as no avatar.
                            // For example, "" shows app_icon, while a stored URL is loaded by
                            // Glide.
                            if (via == "null" || via == "") {
                                view?.findViewById<CircleImageView>(R.id.userVia)
                                    ?.setImageResource(R.mipmap.app_icon)
                            } else {
                                // context!! needs the fragment to still be attached when the reply
                                // arrives; view?.let only guards against a missing view.
                                view?.let { Glide.with(context!!).load(via).into(it.findViewById<ImageView>(R.id.userVia)) }
                            }
                            view?.findViewById<TextView>(R.id.userName)?.text = name
                            view?.findViewById<TextView>(R.id.logout)?.text =
                                resources.getString(R.string.account_settings)
                        }
                    }
                }
            }, App.context, TAG
        ){
            override fun onNetworkError() {
                super.onNetworkError()

                // Uses the application context for the message text, so the toast does not depend
                // on the fragment's resources.
                ZLY.showShorttimeToast(App.context, App.context.getString(R.string.text_network_exception))
            }
        }
        // Starts the request; the result arrives later through onData or onNetworkError.
        checkTokenIsValidTask!!.exec()
    }
}
