/*
 * Bundles mob, code and pwd strings into one mutable data class value.
 */
package com.dormerio.edifierconnect.login.bean

data class RegisterRqBean(var mob : String,var code : String,var pwd : String)
