/*
 * Declares a one-method callback that hands a picCode string to its implementer.
 */
package com.dormerio.edifierconnect.login

interface OnSetPicVercodeCallback {
    fun onResult(picCode: String)
}
