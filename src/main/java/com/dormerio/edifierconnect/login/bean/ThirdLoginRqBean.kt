/*
 * Holds type, openid, unionid and access_token strings as a mutable data class.
 */
package com.dormerio.edifierconnect.login.bean

data class ThirdLoginRqBean(var type : String,var openid : String,var unionid : String,var access_token : String)
