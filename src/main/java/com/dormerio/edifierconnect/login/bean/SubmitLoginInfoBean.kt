/*
 * Packs token, mob, code and nickname strings; every property stays reassignable after
 * construction.
 */
package com.dormerio.edifierconnect.login.bean

data class SubmitLoginInfoBean (var token: String, var mob: String, var code: String, var nickname: String)
