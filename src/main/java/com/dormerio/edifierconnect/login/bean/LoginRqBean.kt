/*
 * Carries way, mob and pwd strings; data-class equality compares all three fields.
 */
package com.dormerio.edifierconnect.login.bean

data class LoginRqBean(var way : String,var mob : String,var pwd : String)
