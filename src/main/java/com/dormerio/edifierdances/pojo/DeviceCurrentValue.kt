/*
 * Holds the device's latest reported settings in one process-wide singleton, filled by decoding
 * raw byte frames. setCurrentValue reads a fixed 20-byte layout of volumes, mic tuning, on/off
 * flags, input source, key, battery and play state, plus up to five optional trailing bytes.
 * setMusicInfo reads three length-prefixed text fields and picks its text decoding from
 * currentInputSource, so a status frame should be applied before the song info it governs. Fields
 * a frame does not reach keep their previous or default values.
 */
package com.dormerio.edifierdances.pojo

import com.dormerio.edifierdances.utils.Encoding

/**
 * 设备当前各参数值实体
 */
object DeviceCurrentValue {
    /**
     * Holds the last frame accepted by setCurrentValue; it starts empty and is replaced only by
     * frames of at least 20 bytes.
     */
    private var bytes = ByteArray(0)
    /**
     * 设备固件版本
     */
    var deviceFirmwareVersion = ""

    /**
     * 蓝牙功能开关
     */
    var inputBtEnabled = true

    /**
     * TF卡功能开关
     */
    var inputTFEnabled = true

    /**
     * line in功能开关
     */
    var inputLineInEnabled = true

    /**
     * usb功能开关
     */
    var inputUsbEnabled = true

    /**
     * 乐器音量
     */
    var currentMusicalInstrumentsVol = 0

    /**
     * 背景音乐音量
     */
    var currentMusicVol = 0

    /**
     * 录音音量
     */
    var currentRecordVol = 0

    /**
     * 监听音量(耳返音量)
     */
    var currentMonitorVol = 0

    /**
     * 麦克风音量
     */
    var currentMicVol = 0

    /**
     * 麦克风混响
     */
    var currentMicReverberation = 0

    /**
     * 麦克风延时
     */
    var currentMicDelay = 0

    /**
     * 麦克风高音量
     */
    var currentMicHighVol = 0

    /**
     * 麦克风中频音量
     */
    var currentMicMiddleVol = 0

    /**
     * 麦克风低音音量
     */
    var currentMicLowVol = 0

    /**
     * 伴唱开关
     */
    var currentUnderSong = false

    /**
     * 麦克风人声前置开关
     */
    var currentMicFirst = false

    /**
     * 麦克风人声消除开关
     */
    var currentMicMute = false

    /**
     * 伴唱静音开关
     */
    var currentAccompanyMute = false

    /**
     * 降噪开关
     */
    var currentDenoise = false

    /**
     * 原创静音开关
     */
    var currentLiveMute = false

    /**
     * 输入源，为1时歌曲信息按UTF-8解码
     */
    var currentInputSource = 1

    /**
     * EQ
     */
    var currentEq = 0

    /**
     * 调性调整值
     */
    var currentWhine = 3

    /**
     * 电量
     */
    var battery = 0

    /**
     * 是否处于TWS配对中
     */
    var twsPair = false

    /**
     * 副机音乐音量
     */
    var twsMusicVolSlave = 0

    /**
     * 副机麦克风音量
     */
    var twsMicVolSlave = 0

    /**
     * 副机电量
     */
    var slaveBattery = 0

    /**
     * 音乐相关信息
     */
    var musicAlbum = "" // 专辑名
    var musicSinger = "" // 歌手
    var musicLyric = "" // 歌词

    /**
     * 播放状态，默认为0
     */
    var playState = 0

    /**
     * Maps one status frame onto the fields by fixed byte position. Numeric values are read as
     * unsigned, so 0xFF gives 255 rather than -1. Each flag is true for any nonzero byte,
     * including 0xFF, which converts to -1.
     */
    fun setCurrentValue(byteArray: ByteArray) {
        // Frames shorter than the 20 required bytes are ignored entirely, leaving every field as
        // it was.
        if (byteArray.size < 20) {
            return
        }
        bytes = byteArray
        // 乐器当前音量
        currentMusicalInstrumentsVol = byteArray[0].toUByte().toInt()
        // 录音当前音量
        currentRecordVol = byteArray[1].toUByte().toInt()
        // 监听当前音量
        currentMonitorVol = byteArray[2].toUByte().toInt()
        // 当前背景音乐音量
        currentMusicVol = byteArray[3].toUByte().toInt()
        // 麦克风当前音量
        currentMicVol = byteArray[4].toUByte().toInt()
        // 麦克风当前混响
        currentMicReverberation = byteArray[5].toUByte().toInt()
        // 麦克风当前延时
        currentMicDelay = byteArray[6].toUByte().toInt()
        // 麦克风当前高音量
        currentMicHighVol = byteArray[7].toUByte().toInt()
        // 麦克风当前中频量
        currentMicMiddleVol = byteArray[8].toUByte().toInt()
        // 麦克风当前低音量
        currentMicLowVol = byteArray[9].toUByte().toInt()
        // 伴唱开关
        currentUnderSong = byteArray[10].toInt() != 0x00
        // 麦克风人声前置开关
        currentMicFirst = byteArray[11].toInt() != 0x00
        // 麦克风人声消除开关
        currentMicMute = byteArray[12].toInt() != 0x00
        // 伴唱静音开关
        currentAccompanyMute = byteArray[13].toInt() != 0x00
        // 降噪开关
        currentDenoise = byteArray[14].toInt() != 0x00
        // 原创静音开关
        currentLiveMute = byteArray[15].toInt() != 0x00

        // 输入源
        currentInputSource = byteArray[16].toUByte().toInt()

        // 调性
        currentWhine = byteArray[17].toUByte().toInt()

        // 电量
        battery = byteArray[18].toUByte().toInt()

        // 播放状态
        playState = byteArray[19].toUByte().toInt()

        // Bytes 20 to 24 are optional and read in order. A 22-byte frame, for example, updates
        // currentEq and twsMusicVolSlave, while twsMicVolSlave, twsPair and slaveBattery keep
        // their earlier values.
        if (byteArray.size >= 21) {
            // EQ
            currentEq = byteArray[20].toUByte().toInt()
        }

        if (byteArray.size >= 22) {
            // 副机音乐音量
            twsMusicVolSlave = byteArray[21].toUByte().toInt()
        }
        if (byteArray.size >= 23) {
            // 副机麦克风音量
            twsMicVolSlave = byteArray[22].toUByte().toInt()
        }
        if (byteArray.size >= 24) {
            // 是否处于tws配对状态
            twsPair = byteArray[23].toInt() != 0x00
        }
        if (byteArray.size >= 25) {
            // 副机电量
            slaveBattery = byteArray[24].toUByte().toInt()
        }
    }

    /**
     * 解析歌曲信息，数据依次为专辑名、歌手名、歌词三段，每段以一个长度字节开头。
     * 输入源为1时按UTF-8解码，否则自动识别编码。
     */
    fun setMusicInfo(byteArray: ByteArray) {
        // The layout is [albumLen][album][singerLen][singer][lyricLen][lyric]. With lengths 3, 2
        // and 4, the singer length sits at index 4, the singer bytes at 5–6, the lyric length at 7
        // and the lyric bytes from 8. Each field is written as soon as it is complete, so a
        // truncated buffer updates the earlier fields and leaves the later ones unchanged.
        if (byteArray.isEmpty()) {
            return
        }
        val albumSize = byteArray[0].toUByte().toInt()
        // Stops before copying if the buffer cannot hold the declared album bytes, which keeps
        // arraycopy within the array's bounds.
        if (byteArray.size < 1 + albumSize) {
            return
        }
        val albumArray = ByteArray(albumSize)
        System.arraycopy(byteArray, 1, albumArray, 0, albumSize)
        // With input source 1, the Kotlin String constructor decodes the bytes as UTF-8; any other
        // source hands them to Encoding.getEncodingStr. The same choice repeats for singer and
        // lyric.
        musicAlbum = if (currentInputSource == 1) {
            String(albumArray)
        } else {
            Encoding.getEncodingStr(albumArray)
        }

        // If no byte is left for the singer length, the buffer ended right after the album.
        if (byteArray.size <= 1 + albumSize) {
            return
        }
        // Int.toUByte keeps the low 8 bits, so this yields the same 0–255 length range as the
        // album length read.
        val singerSize = byteArray[1 + albumSize].toInt().toUByte().toInt()
        if (byteArray.size < 2 + albumSize + singerSize) {
            return
        }
        val singerArray = ByteArray(singerSize)
        System.arraycopy(byteArray, 2 + albumSize, singerArray, 0, singerSize)
        musicSinger = if (currentInputSource == 1) {
            String(singerArray)
        } else {
            Encoding.getEncodingStr(singerArray)
        }

        if (byteArray.size <= 2 + albumSize + singerSize) {
            return
        }
        // The index 1 + albumSize + 1 + singerSize equals 2 + albumSize + singerSize, the byte
        // right after the singer text.
        val lyricSize = byteArray[1 + albumSize + 1 + singerSize].toInt().toUByte().toInt()
        if (byteArray.size < 3 + albumSize + singerSize + lyricSize) {
            return
        }
        val lyricArray = ByteArray(lyricSize)
        System.arraycopy(byteArray, 3 + albumSize + singerSize, lyricArray, 0, lyricSize)
        musicLyric = if (currentInputSource == 1) {
            String(lyricArray)
        } else {
            Encoding.getEncodingStr(lyricArray)
        }
    }

    /**
     * Lists the parsed fields one per line; deviceFirmwareVersion and the four input*Enabled flags
     * are not included.
     */
    override fun toString(): String {
        return "\ncurrentMusicalInstrumentsVol=$currentMusicalInstrumentsVol, " +
            "\ncurrentRecordVol=$currentRecordVol, " +
            "\ncurrentMonitorVol=$currentMonitorVol, " +
            "\ncurrentMusicVol=$currentMusicVol, " +
            "\ncurrentMicVol=$currentMicVol, " +
            "\ncurrentMicReverberation=$currentMicReverberation, " +
            "\ncurrentMicDelay=$currentMicDelay, " +
            "\ncurrentMicHighVol=$currentMicHighVol, " +
            "\ncurrentMicMiddleVol=$currentMicMiddleVol, " +
            "\ncurrentMicLowVol=$currentMicLowVol, " +
            "\ncurrentUnderSong=$currentUnderSong, " +
            "\ncurrentMicFirst=$currentMicFirst, " +
            "\ncurrentMicMute=$currentMicMute, " +
            "\ncurrentAccompanyMute=$currentAccompanyMute, " +
            "\ncurrentDenoise=$currentDenoise, " +
            "\ncurrentLiveMute=$currentLiveMute, " +
            "\ncurrentInputSource=$currentInputSource, " +
            "\ncurrentWhine=$currentWhine, " +
            "\nbattery=$battery, " +
            "\nplayState=$playState, " +
            "\ncurrentEq=$currentEq, " +
            "\ntwsMusicVolSlave=$twsMusicVolSlave, " +
            "\ntwsMicVolSlave=$twsMicVolSlave, " +
            "\ntwsPair=$twsPair, " +
            "\nslaveBattery=$slaveBattery, " +
            "\nmusicAlbum='$musicAlbum', " +
            "\nmusicSinger='$musicSinger', " +
            "\nmusicLyric='$musicLyric'\n"
    }
}
