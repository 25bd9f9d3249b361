/*
 * Mutable holder pairing a list of Bluetooth devices with an integer state.
 */
package com.dormerio.edifierdances.pojo.bus

import android.bluetooth.BluetoothDevice

class EventBusA2DPState(var bts: MutableList<BluetoothDevice>, var state: Int)
