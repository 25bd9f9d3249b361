/*
 * Holds, in one process-wide singleton, the capabilities and level settings that a connected audio
 * device reports, decoded from a byte block with fixed offsets. Each property starts at a default
 * and keeps it until setDynamicInfo overwrites it from the block, and callers read the properties
 * directly. Each byte position feeds one property, or a support flag plus a value taken from the
 * same byte. toString renders the whole set as text. A separate write-interval flag sits beside
 * the capability data and changes only through its own getter and setter.
 */
package com.dormerio.edifierdances.pojo

import com.dormerio.edifierdances.utils.ZLY

object DeviceDynamicInfo {
    private var bytes = byteArrayOf()
    /**
     * These defaults hold until setDynamicInfo runs. A block shorter than 50 bytes leaves isTWS at
     * whatever value it already had.
     */
    var supportAVRCP: Boolean = true
    var supportA2DP: Boolean = true
    var supportEQType: Boolean = true
    /**
     * eqType comes from the same byte as supportEQType. A nonzero byte marks the feature as
     * supported, and the byte itself is kept as the type code. Many flag and value pairs below
     * follow this pattern.
     */
    var eqType: Int = 0x01
    var supportEQGroup: Boolean = true
    var eqGroup: Int = 0x01
    var eqCount: Int = 9
    var supportCustomEQ: Boolean = true
    /**
     * Set to the raw byte divided by 10, so a byte of 0x0A yields 1.0 and 0x05 yields 0.5.
     */
    var customEQStep: Float = 1f
    var eqGainMin: Float = -12f
    var eqGainMax: Float = 12f
    var supportSingleEQ: Boolean = true
    var supportFreeEQ: Boolean = false
    var supportCustomMicEQ: Boolean = true
    var customMicEQStep: Float = 1f
    var micEQGainMin: Float = -12f
    var micEqGainMax: Float = 12f
    var supportSingleMicEq: Boolean = true
    var supportFreeMicEq: Boolean = false
    var supportAmbient: Boolean = true
    var ambientGroup: Int = 0x01
    var supportMusicalInstrumentsSound: Boolean = true
    var musicalInstrumentsSoundGroup: Int = 0x01
    var supportWhine: Boolean = true
    var whineGroup: Int = 0x01
    var supportMicVol: Boolean = true
    var micVol: Int = 100
    var supportMicReverberation: Boolean = true
    var micReverberation: Int = 100
    var supportMicDelay: Boolean = true
    var micDelay: Int = 100
    var supportMicHighVol: Boolean = false
    var micHighVol: Int = 100
    var supportMicMiddleVol: Boolean = false
    var micMiddleVol: Int = 100
    var supportMicLowVol: Boolean = false
    var micLowVol: Int = 100
    var supportMusicalInstrumentsVol: Boolean = false
    var musicalInstrumentsVol: Int = 100
    var supportRecordVol: Boolean = false
    var recordVol: Int = 100
    var supportMonitorVol: Boolean = false
    var monitorVol: Int = 100
    var supportUnderSong: Boolean = true
    var supportMicMute: Boolean = true
    var supportAccompanyMute: Boolean = true
    var supportMicFirst: Boolean = true
    var supportLiveMute: Boolean = true
    var supportDenoise: Boolean = true
    var inputSource: Int = 0x01
    var supportModifyBtName: Boolean = true
    var supportFactoryReset: Boolean = true
    var supportTimedShutdown: Boolean = false
    var supportNoInputShutdown: Boolean = false
    var supportLED: Boolean = false
    var ledGroup: Int = 0x01
    var supportRGB: Boolean = false
    var supportTohes: Boolean = false
    var supportTohesGrade: Boolean = false
    var tohesGrade: Int = 100
    var skin: Int = 0x01
    /**
     * Keeps 240 until bytes 46 and 47 of a capability block replace it.
     */
    var mtu: Int = 240
    var musicMaxVol: Int = 100
    var isTWS: Boolean = false

    /**
     * Neither setDynamicInfo nor toString touches this flag, so it keeps its value when a new
     * capability block is parsed.
     */
    private var needWriteDataInterval: Boolean = false

    /**
     * Plain accessor. Only this method and setNeedWriteDataInterval read or write the private
     * flag.
     */
    fun getNeedWriteDataInterval(): Boolean {
        return needWriteDataInterval
    }

    fun setNeedWriteDataInterval(need: Boolean) {
        needWriteDataInterval = need
    }

    // Parses the capability block; gains are 16-bit values in tenths, values above 0x8000 are negative
    fun setDynamicInfo(bytes: ByteArray) {
        // Indices 0 through 48 are read unconditionally, so the array needs at least 49 bytes. A
        // shorter array throws ArrayIndexOutOfBoundsException partway through, after the earlier
        // properties have already been updated. Fields are overwritten in place and are not reset
        // first.
        this.supportAVRCP = bytes[0] != 0x00.toByte()
        this.supportA2DP = bytes[1] != 0x00.toByte()
        this.supportEQType = bytes[2] != 0x00.toByte()
        // Masking with 0xff turns bytes 0x80 to 0xff into 128 to 255 instead of negative ints.
        this.eqType = bytes[2].toInt() and 0xff
        this.supportEQGroup = bytes[3] != 0x00.toByte()
        this.eqGroup = bytes[3].toInt() and 0xff
        this.supportCustomEQ = bytes[4] != 0x00.toByte()
        // A byte of 0 gives a step of 0 and also sets supportCustomEQ to false.
        this.customEQStep = (bytes[4].toInt() and 0xff) / 10f
        val gainMin =
            ZLY.bytes2int(byteArrayOf(bytes[5], bytes[6]))
        // The top bit marks the sign and the lower bits hold the magnitude in tenths. For example,
        // raw 0x8078 minus 0x8000 is 0x78, which is 120, and 120 divided by -10 gives -12.0. Raw
        // 0x0078 gives 12.0. The comparison is strictly greater than, so raw 0x8000 itself takes
        // the positive branch.
        this.eqGainMin = if (gainMin > 0x8000) {
            (gainMin - 0x8000) / -10f
        } else {
            gainMin / 10f
        }
        val gainMax = ZLY.bytes2int(byteArrayOf(bytes[7], bytes[8]))
        // Uses the same sign rule as eqGainMin, written as a statement rather than an expression.
        // Raw 0x0064 gives 10.0 and raw 0x8064 gives -10.0.
        if (gainMax > 0x8000) {
            this.eqGainMax = (gainMax - 0x8000) / -10f
        } else {
            this.eqGainMax = gainMax / 10f
        }
        this.supportSingleEQ = bytes[9] != 0x00.toByte()
        this.supportFreeEQ = bytes[10] != 0x00.toByte()

        this.supportCustomMicEQ = bytes[11] != 0x00.toByte()
        // The mic EQ bytes 11 to 17 follow the music EQ layout of bytes 4 to 10: a step byte in
        // tenths, a minimum pair, a maximum pair, a single flag and a free flag.
        this.customMicEQStep = (bytes[11].toInt() and 0xff) / 10f
        val micGainMin =
            ZLY.bytes2int(byteArrayOf(bytes[12], bytes[13]))
        // Uses the same sign rule, so a raw pair of 0x8078 gives -12.0.
        this.micEQGainMin = if (micGainMin > 0x8000) {
            (micGainMin - 0x8000) / -10f
        } else {
            micGainMin / 10f
        }
        val micGainMax = ZLY.bytes2int(byteArrayOf(bytes[14], bytes[15]))
        this.micEqGainMax = if (micGainMax > 0x8000) {
            (micGainMax - 0x8000) / -10f
        } else {
            micGainMax / 10f
        }
        this.supportSingleMicEq = bytes[16] != 0x00.toByte()
        this.supportFreeMicEq = bytes[17] != 0x00.toByte()


        // For bytes 18 to 20, a nonzero byte enables the feature and the same byte is stored as
        // the group number.
        this.supportAmbient = bytes[18] != 0x00.toByte()
        this.ambientGroup = bytes[18].toInt() and 0xff
        this.supportMusicalInstrumentsSound = bytes[19] != 0x00.toByte()
        this.musicalInstrumentsSoundGroup = bytes[19].toInt() and 0xff
        this.supportWhine = bytes[20] != 0x00.toByte()
        this.whineGroup = bytes[20].toInt() and 0xff


        this.supportMicVol = bytes[21] != 0x00.toByte()
        // For the level bytes 21 to 29, zero means unsupported with a level of 0. Otherwise the
        // raw 1 to 255 becomes the level, so 0x64 gives 100.
        this.micVol = bytes[21].toInt() and 0xff
        this.supportMicReverberation = bytes[22] != 0x00.toByte()
        this.micReverberation = bytes[22].toInt() and 0xff
        this.supportMicDelay = bytes[23] != 0x00.toByte()
        this.micDelay = bytes[23].toInt() and 0xff
        this.supportMicHighVol = bytes[24] != 0x00.toByte()
        this.micHighVol = bytes[24].toInt() and 0xff
        this.supportMicMiddleVol = bytes[25] != 0x00.toByte()
        this.micMiddleVol = bytes[25].toInt() and 0xff
        this.supportMicLowVol = bytes[26] != 0x00.toByte()
        this.micLowVol = bytes[26].toInt() and 0xff

        this.supportMusicalInstrumentsVol = bytes[27] != 0x00.toByte()
        this.musicalInstrumentsVol = bytes[27].toInt() and 0xff
        this.supportRecordVol = bytes[28] != 0x00.toByte()
        this.recordVol = bytes[28].toInt() and 0xff
        this.supportMonitorVol = bytes[29] != 0x00.toByte()
        this.monitorVol = bytes[29].toInt() and 0xff
        // Byte 30 is a flag only. Its value is not kept.
        this.supportUnderSong = bytes[30] != 0x00.toByte()

        // Bytes 31 to 35 are plain on or off flags, and no value is stored from them.
        this.supportMicMute = bytes[31] != 0x00.toByte()
        this.supportAccompanyMute = bytes[32] != 0x00.toByte()
        this.supportMicFirst = bytes[33] != 0x00.toByte()
        this.supportLiveMute = bytes[34] != 0x00.toByte()
        this.supportDenoise = bytes[35] != 0x00.toByte()
        // inputSource has no support flag. The raw byte is stored as it is, and zero stays 0.
        this.inputSource = bytes[36].toInt() and 0xff

        this.supportModifyBtName = bytes[37] != 0x00.toByte()
        this.supportFactoryReset = bytes[38] != 0x00.toByte()
        this.supportTimedShutdown = bytes[39] != 0x00.toByte()
        this.supportNoInputShutdown = bytes[40] != 0x00.toByte()
        this.supportLED = bytes[41] != 0x00.toByte()
        // As with the other group bytes, zero turns LED support off and sets ledGroup to 0.
        this.ledGroup = bytes[41].toInt() and 0xff

        this.supportRGB = bytes[42] != 0x00.toByte()
        this.supportTohes = bytes[43] != 0x00.toByte()

        // Zero here gives supportTohesGrade false and tohesGrade 0. A byte of 0x64 gives 100.
        this.supportTohesGrade = bytes[44] != 0x00.toByte()
        this.tohesGrade = bytes[44].toInt() and 0xff
        // skin has no support flag and takes the raw byte.
        this.skin = bytes[45].toInt() and 0xff
        // The pair goes through ZLY.bytes2int with no sign step, unlike the gain pairs, so any
        // pair value is taken as the mtu as it is.
        this.mtu = ZLY.bytes2int(byteArrayOf(bytes[46], bytes[47]))
        this.musicMaxVol = bytes[48].toInt() and 0xff
        // Byte 49 is optional. When the block has exactly 49 bytes, isTWS keeps its earlier value,
        // which is false unless an earlier block set it.
        if (bytes.size >= 50) {
            this.isTWS = bytes[49] != 0x00.toByte()
        }
    }

    override fun toString(): String {
        // Each property is written as name=value on its own line, separated by commas, and the
        // text ends with a newline. The properties follow declaration order and cover all public
        // ones, but not the write-interval flag or the private byte array.
        return buildString {
            append("\nsupportAVRCP=")
            append(supportAVRCP)
            append(", \nsupportA2DP=")
            append(supportA2DP)
            append(", \nsupportEQType=")
            append(supportEQType)
            append(", \neqType=")
            append(eqType)
            append(", \nsupportEQGroup=")
            append(supportEQGroup)
            append(", \neqGroup=")
            append(eqGroup)
            append(", \nsupportCustomEQ=")
            append(supportCustomEQ)
            append(", \ncustomEQStep=")
            append(customEQStep)
            append(", \neqGainMin=")
            append(eqGainMin)
            append(", \neqGainMax=")
            append(eqGainMax)
            append(", \nsupportSingleEQ=")
            append(supportSingleEQ)
            append(", \nsupportFreeEQ=")
            append(supportFreeEQ)

            append(", \nsupportCustomMicEQ=")
            append(supportCustomMicEQ)
            append(", \ncustomMicEQStep=")
            append(customMicEQStep)
            append(", \nmicEQGainMin=")
            append(micEQGainMin)
            append(", \nmicEqGainMax=")
            append(micEqGainMax)
            append(", \nsupportSingleMicEq=")
            append(supportSingleMicEq)
            append(", \nsupportFreeMicEq=")
            append(supportFreeMicEq)

            append(", \nsupportAmbient=")
            append(supportAmbient)
            append(", \nambientGroup=")
            append(ambientGroup)

            append(", \nsupportMusicalInstrumentsSound=")
            append(supportMusicalInstrumentsSound)
            append(", \nmusicalInstrumentsSoundGroup=")
            append(musicalInstrumentsSoundGroup)

            append(", \nsupportWhine=")
            append(supportWhine)
            append(", \nwhineGroup=")
            append(whineGroup)

            append(", \nsupportMicVol=")
            append(supportMicVol)
            append(", \nmicVol=")
            append(micVol)
            append(", \nsupportMicReverberation=")
            append(supportMicReverberation)
            append(", \nmicReverberation=")
            append(micReverberation)
            append(", \nsupportMicDelay=")
            append(supportMicDelay)
            append(", \nmicDelay=")
            append(micDelay)
            append(", \nsupportMicHighVol=")
            append(supportMicHighVol)
            append(", \nmicHighVol=")
            append(micHighVol)
            append(", \nsupportMicMiddleVol=")
            append(supportMicMiddleVol)
            append(", \nmicMiddleVol=")
            append(micMiddleVol)
            append(", \nsupportMicLowVol=")
            append(supportMicLowVol)
            append(", \nmicLowVol=")
            append(micLowVol)


            append(", \nsupportMusicalInstrumentsVol=")
            append(supportMusicalInstrumentsVol)
            append(", \nmusicalInstrumentsVol=")
            append(musicalInstrumentsVol)

            append(", \nsupportRecordVol=")
            append(supportRecordVol)
            append(", \nrecordVol=")
            append(recordVol)

            append(", \nsupportMonitorVol=")
            append(supportMonitorVol)
            append(", \nmonitorVol=")
            append(monitorVol)

            append(", \nsupportUnderSong=")
            append(supportUnderSong)
            append(", \nsupportMicMute=")
            append(supportMicMute)
            append(", \nsupportAccompanyMute=")
            append(supportAccompanyMute)
            append(", \nsupportMicFirst=")
            append(supportMicFirst)
            append(", \nsupportLiveMute=")
            append(supportLiveMute)
            append(", \nsupportDenoise=")
            append(supportDenoise)
            append(", \ninputSource=")
            append(inputSource)

            append(", \nsupportModifyBtName=")
            append(supportModifyBtName)
            append(", \nsupportFactoryReset=")
            append(supportFactoryReset)
            append(", \nsupportTimedShutdown=")
            append(supportTimedShutdown)
            append(", \nsupportNoInputShutdown=")
            append(supportNoInputShutdown)
            append(", \nsupportLED=")
            append(supportLED)
            append(", \nledGroup=")
            append(ledGroup)
            append(", \nsupportRGB=")
            append(supportRGB)
            append(", \nsupportTohes=")
            append(supportTohes)
            append(", \nsupportTohesGrade=")
            append(supportTohesGrade)
            append(", \ntohesGrade=")
            append(tohesGrade)
            append(", \nskin=")
            append(skin)
            append(", \nmtu=")
            append(mtu)
            append(", \nmusicMaxVol=")
            append(musicMaxVol)
            append(", \nisTWS=")
            append(isTWS)
            append('\n')
        }
    }
}
