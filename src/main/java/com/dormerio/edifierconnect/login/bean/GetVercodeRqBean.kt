/*
 * Groups mob, type, id and code as mutable strings, with generated equality and copy.
 */
package com.dormerio.edifierconnect.login.bean

data class GetVercodeRqBean (var mob: String, var type: String, var id: String, var code: String)
