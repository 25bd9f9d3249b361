/*
 * Mutable data class of five string fields, each defaulting to an empty string.
 */
package com.aldatix.smart_purifier.model

data class ThirdLoginBean(
        var accessToken: String = "",
        var name: String = "",
        var openid: String = "",
        var imageUrl: String = "",
        var unionid: String = ""
)
