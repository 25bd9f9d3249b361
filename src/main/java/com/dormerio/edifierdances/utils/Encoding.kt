package com.dormerio.edifierdances.utils

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

/**
 * Song texts from the speaker's USB and card sources come either in UTF-8 or in GBK.
 */
object Encoding {

    /** Decodes as UTF-8 when the bytes are valid UTF-8, otherwise as GBK. */
    fun getEncodingStr(bytes: ByteArray): String = try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
    } catch (e: CharacterCodingException) {
        String(bytes, Charset.forName("GBK"))
    }
}
