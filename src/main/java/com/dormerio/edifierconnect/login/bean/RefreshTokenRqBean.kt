package com.dormerio.edifierconnect.login.bean

/**
 * Body of the requests that send only the stored token.
 */
data class RefreshTokenRqBean(var token: String)
