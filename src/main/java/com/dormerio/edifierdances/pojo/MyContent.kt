package com.dormerio.edifierdances.pojo

import com.dormerio.edifierdances.utils.net.URLConstants

/**
 * Intent extra and preference keys, document page addresses and app ids.
 */
object MyContent {
    /** Intent extra: the address a web page screen loads. */
    const val URL_TAG = "url"

    const val SERVICES_AGREEMENT_URL = URLConstants.SERVICE_SAGREEMENT_URL
    const val PRIVACY_POLICY_URL = URLConstants.PRIVACY_POLICY_URL
    const val COMPANY_URL = "https://www.vendor.example/about.html"
    const val COMPANY_URL_EN = "https://www.vendor.example/int/en/about"

    /** Preference key: the UpdateTime header of the last product list received. */
    const val PRODUCT_UPDATE_TIME = "product_update_time"

    /** Preference key: the UpdateTime header of the last series list received. */
    const val SERIES_UPDATE_TIME = "series_update_time"

    /** Preference key: the phone area last chosen, "<name> +<code>". */
    const val CUR_AREACODE_INFO = "cur_areacode_info"

    /** The app's id with the crash report service (placeholder). */
    const val BUGLY_APPID = "0000000000"

    /** Phone areas offered at login, each "+<code> <name>". */
    @JvmStatic
    fun getPhonePrefixData(): List<String> = listOf("+86 中国大陆", "+852 中国香港", "+853 中国澳门", "+886 中国台湾")
}
