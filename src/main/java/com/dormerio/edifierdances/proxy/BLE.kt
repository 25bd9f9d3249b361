/*
 * Contract for BLE writes, delayed writes, disconnecting all devices, finding and connecting a
 * device, and cancelling scans.
 */
package com.dormerio.edifierdances.proxy

import com.dormerio.blelibrary.bleService.callback.BleWriteCallback

interface BLE {
    fun writeData(buf: ByteArray, callback: BleWriteCallback? = null)

    /**
     * Callers who omit delay get 10.
     */
    fun writeDataDelay(buf: ByteArray, delay: Long = 10, callback: BleWriteCallback? = null)

    fun disConnectAllDevice()

    fun findAndConnectDevice()

    fun cancelScan(strikeFinished:Boolean)
}
