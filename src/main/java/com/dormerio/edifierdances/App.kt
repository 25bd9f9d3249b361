/*
 * Sets up process-wide services when the application starts. The instance and the application
 * context are stored in companion fields, and then onCreate configures, in a fixed order:
 * analytics, a proxied BLE interface, external file storage, an A2DP listener, the BLE manager,
 * networking and QQ login, a database directory, the X5 web core and crash reporting. Other
 * classes read this shared state through App.context, App.thiz and App.bleImpl. Context has to be
 * assigned first because later steps read that lateinit field.
 */
package com.dormerio.edifierdances

import android.app.Application
import android.content.Context
import com.baidu.mobstat.StatService
import com.dormerio.blelibrary.bleService.BleManager
import com.dormerio.blelibrary.bleService.scan.BleScanRuleConfig
import com.dormerio.edifierdances.pojo.MyContent
import com.dormerio.edifierdances.pojo.bus.EventBusA2DPState
import com.dormerio.edifierdances.proxy.BLE
import com.dormerio.edifierdances.proxy.BLEImpl
import com.dormerio.edifierdances.proxy.BLEProxy
import com.dormerio.edifierdances.utils.A2DPService
import com.dormerio.edifierdances.utils.AuthInfo
import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.file.ExternalFileManager
import com.dormerio.edifierdances.utils.net.CBYOkHttpClientAgent
import com.dormerio.edifierdances.utils.net.NetworkHelper
import com.dravetra.onlite.OnLiteFactory
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.tencent.tauth.Tencent
import java.lang.reflect.Proxy
import org.greenrobot.eventbus.EventBus

open class App : Application() {
    /**
     * Process-wide state: reading a lateinit field before onCreate assigns it throws
     * UninitializedPropertyAccessException, and the two flags start false, with nothing in App
     * writing them.
     */
    companion object{
        lateinit var context: Context
        lateinit var thiz: BLE
        lateinit var bleImpl: BLEImpl
        lateinit var instance: App
        const val TAG = "App"
        @JvmField var isLogin = false
        @JvmField var isWechatShare =  false
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // This must run before initMtjCircle and initA2DP, because both read App.context.
        initContext()
        initMtjCircle()
        initBLEProxy()
        initExternalFileManager()
        initA2DP()
        initBle()
        initLogin()
        initLite()
        initX5()
        initBugly()
    }

    private fun initBugly() {
        CrashReport.initCrashReport(applicationContext, MyContent.BUGLY_APPID, false)
    }

    private fun initX5() {
        val callback = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) { // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
            }

            override fun onCoreInitFinished() {
            }
        }
        //x5内核初始化接口
        QbSdk.initX5Environment(applicationContext, callback)
    }


    /**
     * The stored flag defaults to false when it was never saved, so analytics stays unauthorized
     * and automatic trace logging does not start until a true value has been saved.
     */
    private fun initMtjCircle() {
        // 获取上次用户的授权结果。未授权时false，已授权时true
        var firstPerApply = SharedPreferencesManger.getBoolean("first_per_apply_state_new", false)
        // 配置百度统计授权状态
        StatService.setAuthorizedState(
            App.context,
            firstPerApply)
        if (firstPerApply) {
            // 百度移动统计开启自动日志流追踪
            StatService.autoTrace(this)
        }

    }

    private fun initContext() {
        context = applicationContext
    }

    /**
     * bleImpl keeps the raw implementation, while thiz is a java.lang.reflect.Proxy implementing
     * only BLE, and every call on it is dispatched to the BLEProxy instance acting as its
     * InvocationHandler; the cast throws ClassCastException if proxy.ble is not a BLEImpl.
     */
    private fun initBLEProxy() {
        val proxy = BLEProxy()
        bleImpl = proxy.ble as BLEImpl
        // 通过动态代理包装 BLE 接口
        thiz = Proxy.newProxyInstance(proxy.ble.javaClass.getClassLoader(),
            arrayOf<Class<*>>(BLE::class.java), proxy) as BLE

    }

    private fun initExternalFileManager() {
        ExternalFileManager.get().onCreate(this)

    }

    private fun initLite() {
        // getDir creates the app-private db directory if it is missing, and the absolute path is
        // passed with a trailing slash appended.
        OnLiteFactory.init(getDir("db", Context.MODE_PRIVATE).getAbsolutePath() + "/")

    }

    private fun initLogin() {
        NetworkHelper.onCreate(applicationContext)
        CBYOkHttpClientAgent.getInstance().init()
        // 创建 Tencent 实例
        Tencent.createInstance(AuthInfo.QQ_ID, applicationContext)

    }

    private fun initBle() {

        // The manager is initialized with the Application before its options are chained:
        // reconnection is set to 3 attempts with 2000 between them, operations time out at 800,
        // and the scan rule stops scanning after 6000.
        BleManager.getInstance().init(this)
        BleManager
            .getInstance()
            .enableLog(false)
            .setReConnectCount(3, 2000)
            .setOperateTimeout(800)
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setScanTimeOut(6000) // 扫描超时时间
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)


    }

    /**
     * Each A2DP connection change is reposted on the default EventBus as an EventBusA2DPState
     * carrying the device list and state, so subscribers need no reference to A2DPService.
     */
    private fun initA2DP() {
        A2DPService.getInstance(context)
            .setOnConnectionListener { deviceList, connectState ->
                EventBus.getDefault().post(EventBusA2DPState(deviceList, connectState))
            }
    }

}
