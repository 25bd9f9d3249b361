/*
 * Holds a nullable byte buffer; toString shows it as hex through ZLY.Bytes2HexString.
 */
package com.dormerio.edifierdances.pojo.bus

import com.dormerio.edifierdances.utils.ZLY

class EventBusReceiveData(var buf: ByteArray?) {
    override fun toString(): String {
        return String.format("EventBusReceiveData{buf=%s}", ZLY.Bytes2HexString(buf))
    }
}
