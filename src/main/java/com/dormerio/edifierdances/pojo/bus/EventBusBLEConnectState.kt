/*
 * Mutable holder pairing a nullable BleDevice with an integer status code.
 */
package com.dormerio.edifierdances.pojo.bus

import com.dormerio.blelibrary.bleService.data.BleDevice

class EventBusBLEConnectState(var ble: BleDevice?, var status: Int)
