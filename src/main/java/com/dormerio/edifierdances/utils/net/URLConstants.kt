/*
 * Collects the web addresses the app calls: fixed constants for the shop, policy pages and the
 * admin-app product, series, OTA and list endpoints, plus account endpoints built by appending API
 * paths to getWeb(). Those getWeb()-based values are ordinary object fields, computed once when
 * the object is first initialized, and APP_LIST is the only URL declared as var.
 */
package com.dormerio.edifierdances.utils.net

/**
 * URL 常量
 */
object URLConstants {
    //基础网址
    const val BaseURL = "https://m.vendor.example"

    //商城
    const val SHOP_URL = "https://m.vendor.example/wap/index.html#/home?apptoken="

    //国外商城
    const val SHOP_ABROAD_URL = "https://mall.vendor.example/?utm_source=APP&utm_medium=APP&utm_campaign=APP"

    /**
     * The getWeb()-based fields are evaluated during object initialization, which completes before
     * setWeb's body can run, so a value stored here later does not change them.
     */
    private var web: String? = null
    @JvmStatic
    fun setWeb(web: String?) {
        URLConstants.web = web
    }
    @JvmStatic
    fun getWeb(): String {
        // Falls back to BaseURL when no override is set or the override is empty.
        return if (web == null || web!!.isEmpty()) {
            BaseURL
        } else {
            web!!
        }
    }
    /**
     * Private, so only this object builds the product, series, OTA statistics and list URLs from
     * it.
     */
    private const val DORMERIO_ROOT_URL = "https://admin-app.vendor.example"

    //服务协议
    const val SERVICE_SAGREEMENT_URL = "https://www.vendor.example/privacyxy.html"

    //隐私政策
    const val PRIVACY_POLICY_URL = "https://www.vendor.example/privacy.html"

    //国外隐私政策
    const val PRIVACY_POLICY_ABROARD_URL = "https://www.vendor.example/int/en/privacy-statement"


    //产品图
    val productURL = DORMERIO_ROOT_URL + "/vendor_provider/public/speaker"

    //系列产品
    val PRODUCT_URL = DORMERIO_ROOT_URL + "/vendor_provider/public/products?app=漫舞"

    //获取每一个界面里对应的几个产品
    val SERIES_URL = DORMERIO_ROOT_URL + "/vendor_provider/public/getSeriesForApp?app=8&skin=1"

    //固件升级
    val OTA_UPGRADE_URL = DORMERIO_ROOT_URL + "/vendor_provider/public/addOtaStatistics"

    //发送手机短信验证码
    val sendSMSCode_URL = getWeb() + "/Api/App/sendSMSCode"

    //发送手机短信验证码New
    @JvmField
    val sendSMSCodeNew_URL = getWeb() + "/Api/App/sendSMSCodeNew"

    //登录
    @JvmField
    val accountLogin_URL = getWeb() + "/Api/App/login"

    //注册
    @JvmField
    val accountRegister_URL = getWeb() + "/Api/App/reg"

    //第三方登录
    @JvmField
    val thirdLogin_URL = getWeb() + "/Api/App/openLogin"

    //登出
    @JvmField
    val logOut_URL = getWeb() + "/Api/App/logout"

    //注销
    @JvmField
    val logoff_URL = getWeb() + "/Api/App/logoff"

    //验图片证码
    @JvmField
    val sendPicVercode_URL = getWeb() + "/Api/App/getPicCode"

    //重设密码
    @JvmField
    val resetPasswd_URL = getWeb() + "/Api/App/resetPasswd"

    //刷新token
    @JvmField
    val refreshToken_URL = getWeb() + "/Api/App/refushToken"

    //判断当前的token是否有效
    @JvmField
    val checkTokenIsValid = getWeb() + "/Api/App/checkToken"

    //判断活动是否开启
    @JvmField
    val checkActivity_URL = getWeb() + "/Api/App/checkActivySwitch"

    //APP列表
    var APP_LIST = "https://admin-app.vendor.example/vendor_provider/public/getVendorDanceList"

    private var oss: String? = null
    fun setOss(oss: String?) {
        URLConstants.oss = oss
    }
    const val FIND_URL =
        "https://mp.weixin.qq.com/mp/homepage?__biz=YOUR_BIZ_ID&hid=3&sn=YOUR_SN"
    /**
     * Evaluated during initialization like the account endpoints above, so it shares their host.
     */
    @JvmField
    val submitLoginInfo_URL = getWeb() + "/Api/App/submitInfomation"
    const val AtmosURL =
        "https://admin-app.vendor.example/vendor_provider/public/getAtmosList"
}
