/*
 * Builds the byte frames the app sends to the device and gives a one-byte additive checksum for
 * them. Every frame is 0xAA, two bytes that vary by command, a two-byte payload length and then
 * the payload; the fixed query frames carry 0x00 0x00 and no payload. Most parameters are narrowed
 * with toByte, which keeps only the low eight bits, so 300 is sent as 44. Multi-byte numbers are
 * split with ZLY.int2bytes, and synchronizeEQ also reads saved gains through
 * SharedPreferencesManger. No builder appends a checksum itself: addCRC adds one to a finished
 * frame, and checkCRC tests a received one.
 */
package com.dormerio.edifierdances.pojo

import com.dormerio.edifierdances.utils.SharedPreferencesManger
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.ZLY.addBytes
import com.dormerio.edifierdances.utils.ZLY.int2bytes

object CmdBean {

    /**获取可以修改的设备功能列表*/
    val deviceFun: ByteArray get() {
        // A getter builds a new array on each read, so a caller can change the returned bytes
        // without affecting later reads; the other getters and builders work the same way.
        return byteArrayOf(
            0xAA.toByte(), 0x00.toByte(), 0xA1.toByte(), 0x00.toByte(), 0x00.toByte()
        )
    }

    /**获取设备默认内容*/
    val paramInfo: ByteArray get() {
        return byteArrayOf(
            0xAA.toByte(), 0x0B.toByte(), 0xA1.toByte(), 0x00.toByte(), 0x00.toByte()
        )
    }

    /**获取电量*/
    fun getElectricQuantity(): ByteArray {
        // The empty payload is marked by the 0x00 0x00 length bytes, as in deviceFun, paramInfo,
        // firmwareVersion and btName.
        return byteArrayOf(
            0xAA.toByte(), 0x05.toByte(), 0xA9.toByte(), 0x00.toByte(), 0x00.toByte()
        )
    }

    /**增益为正时写入 value*10，否则写入 |value|*10 并置最高位(0x8000)*/
    fun setEQ(target: Int, index: Int, point: Int, value: Int): ByteArray {
        // A zero gain is not positive, so it is sent as 0x8000. For example, -3 gives 30 + 32768 =
        // 0x801E and 5 gives 50 = 0x0032. The nine payload bytes match the 0x09 length: target,
        // 0x01, index, 0x01, two point bytes, two gain bytes and a trailing 0x00.
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA3.toByte(),
            0x00.toByte(),
            0x09.toByte(),
            target.toByte(),
            0x01.toByte(),
            index.toByte(),
            0x01.toByte(),
            ZLY.int2bytes(point, 2)[0],
            ZLY.int2bytes(point, 2)[1],
            if (value > 0) ZLY.int2bytes(value * 10, 2)[0] else ZLY.int2bytes(
                (value * -10 + 32768),
                2
            )[0],
            if (value > 0) ZLY.int2bytes(value * 10, 2)[1] else ZLY.int2bytes(
                (value * -10 + 32768),
                2
            )[1],
            0x00.toByte()
        )
    }

    /**同步EQ数组*/
    fun synchronizeEQ(target: Int): ByteArray {
        // A target of 1 selects the music gains; any other value selects the mic gains.
        val key = if (target == 1) "music_eq" else "mic_eq"
        val storedGains = SharedPreferencesManger.getListNotNull(key)
        // With nothing stored under the key, nine zero gains are sent, and each one is encoded as
        // 0x8000.
        var gains =
            if (storedGains.size == 0) mutableListOf(0, 0, 0, 0, 0, 0, 0, 0, 0) else mutableListOf<Int>().apply(
                {
                    addAll(storedGains)
                })
        // The length byte counts the target and band-count bytes plus seven bytes per band, so
        // nine bands give 2 + 63 = 65 (0x41).
        val header = byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA3.toByte(),
            0x00.toByte(),
            (2 + gains.size * 7).toByte(),
            target.toByte(),
            gains.size.toByte()
        )
        // One frequency per band; the stored list must hold at most nine gains, or
        // frequencies[index] runs past the end.
        val frequencies = mutableListOf<Int>(62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
        val bands = arrayListOf<Byte>()
        // Each band is seven bytes: the 1-based band number, 0x01, the frequency from frequencies,
        // the two gain bytes encoded as in setEQ, and 0x00.
        gains.forEachIndexed { index, gain ->
            bands.add(1.plus(index).toByte())
            bands.add(0x01)
            bands.add(ZLY.int2bytes(frequencies[index], 2)[0])
            bands.add(ZLY.int2bytes(frequencies[index], 2)[1])
            // The gain encoding matches setEQ: -2 becomes 20 + 32768 = 0x8014.
            bands.add(
                if (gain > 0) ZLY.int2bytes(gain * 10, 2)[0] else ZLY.int2bytes(
                    (gain * -10 + 32768),
                    2
                )[0]
            )
            bands.add(
                if (gain > 0) ZLY.int2bytes(gain * 10, 2)[1] else ZLY.int2bytes(
                    (gain * -10 + 32768),
                    2
                )[1]
            )
            bands.add(0x00.toByte())
        }
        return ZLY.addBytes(header, bands.toByteArray())
    }

    /**获取设备固件版本*/
    val firmwareVersion: ByteArray get() {
        return byteArrayOf(
            0xAA.toByte(), 0x05.toByte(), 0xA2.toByte(), 0x00.toByte(), 0x00.toByte()
        )
    }

    /**获取设备蓝牙名*/
    val btName: ByteArray get() {
        return byteArrayOf(
            0xAA.toByte(), 0x04.toByte(), 0xA4.toByte(), 0x00.toByte(), 0x00.toByte()
        )
    }

    //修改设备蓝牙名
    fun setBtName(name: String): ByteArray {
        // Kotlin's toByteArray uses UTF-8, so the length field counts bytes rather than
        // characters; a two-character CJK name gives 6.
        val nameBytes = name.toByteArray()
        return ZLY.addBytes(
            byteArrayOf(
                0xAA.toByte(),
                0x04.toByte(),
                0xA5.toByte(),
                int2bytes(nameBytes.size, 2)[0],
                int2bytes(nameBytes.size, 2)[1]
            ), nameBytes
        )
    }

    //恢复出厂
    fun resetDevice(): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x05.toByte(),
            0xA1.toByte(),
            0x00.toByte(),
            0x00.toByte()
        )
    }

    //断开连接
    fun disconnectBt(): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x04.toByte(),
            0xA6.toByte(),
            0x00.toByte(),
            0x00.toByte()
        )
    }

    //断开连接清除配网
    fun repairBt(): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x04.toByte(),
            0xA2.toByte(),
            0x00.toByte(),
            0x00.toByte()
        )
    }

    fun setLocalEq(v: Int?): ByteArray {
        // The v!! throws NullPointerException when v is null, so callers must pass a value even
        // though the parameter is nullable.
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA1.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            v!!.toByte()
        )
    }

    fun setVol(vol: Int): ByteArray {
        // The payload is two bytes, a fixed 0x02 and then the volume, which matches the 0x02
        // length.
        return byteArrayOf(
            0xAA.toByte(),
            0x01.toByte(),
            0xA1.toByte(),
            0x00.toByte(),
            0x02.toByte(),
            0x02.toByte(),
            vol.toByte()
        )
    }

    //OTA请求，携带固件总长度
    fun requestOTA(length: Int): ByteArray {
        // The total firmware length takes four bytes, while the frame's own payload length is the
        // fixed 0x04.
        val lens = int2bytes(length, 4)
        return byteArrayOf(
            0xAA.toByte(),
            0xAA.toByte(),
            0xA1.toByte(),
            0x00.toByte(),
            0x04.toByte(),
            lens[0],
            lens[1],
            lens[2],
            lens[3]
        )
    }

    fun ota2Device(startIndex: Int, size: Int, data: ByteArray): ByteArray {
        // The len value counts the four startIndex bytes, the two size bytes and the data, so 128
        // data bytes give 134. The size value is sent as given and is never compared with
        // data.size.
        val len = int2bytes(6 + data.size, 2)
        val le = int2bytes(size, 2)
        val id = int2bytes(startIndex, 4)
        return addBytes(
            byteArrayOf(
                0xAA.toByte(),
                0xAA.toByte(),
                0xA2.toByte(),
                len[0],
                len[1],
                id[0],
                id[1],
                id[2],
                id[3],
                le[0],
                le[1]
            ), data//AA AA A2 len(2) index(4) size(2) data
        )
    }

    fun unPairTWS(): ByteArray {
        // The one-byte payload is always 0x00.
        return byteArrayOf(
            0xAA.toByte(),
            0x05.toByte(),
            0xAB.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            0x00.toByte()
        )//0x05 0xAB 0x00 0x01 0x00
    }

    //校验和
    fun addCRC(data: ByteArray): ByteArray {
        // Bytes are summed as unsigned values and only the low eight bits are appended. For AA 00
        // A1 00 00 the sum is 0x14B, so 0x4B becomes the sixth byte.
        var sum = 0
        for (i in 0..data.size - 1) {
            sum += data[i].toInt() and 0xff
        }

        val withCrc = ByteArray(data.size + 1)
        System.arraycopy(data, 0, withCrc, 0, data.size)
        withCrc[withCrc.size - 1] = (sum and 0xff).toByte()
        return withCrc
    }

    fun checkCRC(command: ByteArray): Boolean {
        // The last byte is read as the checksum, so an empty array throws
        // IndexOutOfBoundsException.
        val crc = command[command.size - 1].toInt() and 0xff
        var sum = 0
        for (i in 0..command.size - 1) {
            // The final position adds 0, so the sum covers only the bytes before the checksum.
            sum += if (i != command.size - 1) {
                command[i].toInt() and 0xff
            } else {
                0
            }
        }
        // The stored byte is compared with the second of the two bytes that ZLY.int2bytes makes
        // from the sum.
        if (crc != (int2bytes(sum, 2)[1].toInt() and 0xff)) {
            return false
        }
        return true
    }

    fun getEQ(target: Int): ByteArray {
        // The target is the single payload byte, the same value that setEQ and synchronizeEQ put
        // first in their payloads.
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA4.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            target.toByte()
        )
    }

    fun notifyPlayLocalAudio(tag: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xAF.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            tag.toByte()
        )
    }

    fun playControl(model: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x01.toByte(),
            0xA1.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            model.toByte()
        )
    }

    /**
     * Like every single-value setter here, an argument outside 0..255 keeps only its low eight
     * bits, so -1 is sent as 0xFF.
     */
    fun setAmbient(am: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA5.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            am.toByte()
        )
    }

    /**
     * The frame shape matches getEQ, with only the second selector byte differing, 0xAE instead of
     * 0xA4.
     */
    fun resetEq(target: Int): ByteArray {//重置EQ
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xAE.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            target.toByte()
        )
    }

    fun setInputModel(model: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x05.toByte(),
            0xAA.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            model.toByte()
        )
    }

    fun setMicDelay(delay: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x0A.toByte(),
            0xA6.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            delay.toByte()
        )
    }

    fun setMicEff(eff: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA8.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            eff.toByte()
        )
    }

    fun setMicFirst(v: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xAA.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            v.toByte()
        )
    }

    fun setMicVol(vol: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x0A.toByte(),
            0xA4.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            vol.toByte()
        )
    }

    fun setMuAccompany(v: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xAC.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            v.toByte()
        )
    }

    fun setMuMic(v: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xAB.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            v.toByte()
        )
    }

    fun setMuNoise(v: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA7.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            v.toByte()
        )
    }

    /**
     * The hs value is sent before rr, and each is cut to one byte.
     */
    fun setTWSMICVol(hs: Int, rr: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x0A.toByte(),
            0xAB.toByte(),
            0x00.toByte(),
            0x02.toByte(),
            hs.toByte(),
            rr.toByte()
        )
    }

    /**
     * The payload is one byte, which matches the 0x01 length.
     */
    fun setUndersong(v: Int): ByteArray {
        return byteArrayOf(
            0xAA.toByte(),
            0x03.toByte(),
            0xA9.toByte(),
            0x00.toByte(),
            0x01.toByte(),
            v.toByte()
        )
    }
}
