/*
 * Holds mutable type and token strings; as a plain class it compares by reference.
 */
package com.dormerio.edifierconnect.login.bean

class CheckActivityRqBean(var type: String, var token: String)
