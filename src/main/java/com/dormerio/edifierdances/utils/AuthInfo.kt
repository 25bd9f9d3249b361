package com.dormerio.edifierdances.utils

/**
 * The app's ids with the QQ and WeChat sign-in services. Placeholders: put the ids registered for
 * this app here.
 */
object AuthInfo {
    val QQ_ID: String = "1000000000"
    val WECHAT_ID: String = "wx0000000000000000"
    val WECHAT_Key: String = "00000000000000000000000000000000"
}
