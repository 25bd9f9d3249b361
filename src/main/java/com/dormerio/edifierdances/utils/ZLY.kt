/*
 * Holds no state of its own and gathers helpers used across the app: toast wrappers, big-endian
 * byte and int conversion with hex and bit-string formatting, asset and file reading, an MD5
 * request signature, locale and version checks, dp-to-pixel conversion, and loading the bundled
 * product list. The helpers are independent, except that getJson feeds loadLocalProduct and
 * getBytesByPath reads through input2byte.
 */
package com.dormerio.edifierdances.utils

import android.content.Context
import android.widget.Toast
import com.dormerio.edifierdances.App
import com.dormerio.edifierdances.pojo.ProductBean
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.jvm.JvmStatic

object ZLY {
    const val isDebug = false

    // Logging is disabled.
    @JvmStatic
    fun Log(tag: String?, info: String?) {
    }

    fun showLongtimeToast(context: Context?, info: String?) = ToastUtil.showMessageLong(context, info)

    fun showShorttimeToast(context: Context?, info: String?) = ToastUtil.showMessageShort(context, info)


    /**
     * Here info is a string resource id given straight to Toast.makeText, and unlike the String
     * overloads this one bypasses ToastUtil.
     */
    fun showShorttimeToast(context: Context?, info: Int) {
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show()
    }


    /**
     * Returns uppercase hex, two characters per byte with no separator, and an empty string for
     * null or empty input; bytes 0x3A, 0xFF give "3AFF".
     */
    fun Bytes2HexString(b: ByteArray?): String {
        val HEX =
            "0123456789ABCDEF".toByteArray()
        if (b == null || b.isEmpty()) {
            return ""
        }
        val out = ByteArray(b.size * 2)
        for (i in b.indices) {
            // Masking after the sign-extending shift keeps the index in 0..15: byte 0xFF widens to
            // -1, shr 4 is still -1, and masking gives 15, 'F'.
            out[i * 2] = HEX[(b[i].toInt() shr 4) and 0x0F]
            out[i * 2 + 1] = HEX[b[i].toInt() and 0x0F]
        }
        return String(out)
    }

    /**
     * Joins the asset's lines with line breaks dropped; an IOException is printed and whatever was
     * read so far is returned, while a null fileName throws on the !!.
     */
    fun getJson(mContext: Context, fileName: String?): String {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = mContext.assets
            BufferedReader(
                InputStreamReader(
                    assetManager.open(fileName!!)
                )
            ).use { bf ->
            var line: String?
            while ((bf.readLine().also { line = it }) != null) {
                stringBuilder.append(line)
            }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    fun addBytes(data1: ByteArray, data2: ByteArray): ByteArray {
        val data3 = ByteArray(data1.size + data2.size)
        System.arraycopy(data1, 0, data3, 0, data1.size)
        System.arraycopy(data2, 0, data3, data1.size, data2.size)
        return data3
    }

    /**
     * Big-endian: length 2 keeps the low 16 bits, so 0x1234 gives [0x12, 0x34]; any other length
     * writes four bytes, so it must be at least 4.
     */
    fun int2bytes(num: Int, length: Int): ByteArray {
        val byteNum = ByteArray(length)
        if (length == 2) {
            byteNum[0] = (num ushr 8 and 0xFF).toByte()
            byteNum[1] = (num ushr 0 and 0xFF).toByte()
        } else {
            byteNum[0] = (num ushr 24 and 0xFF).toByte()
            byteNum[1] = (num ushr 16 and 0xFF).toByte()
            byteNum[2] = (num ushr 8 and 0xFF).toByte()
            byteNum[3] = (num ushr 0 and 0xFF).toByte()
        }
        return byteNum
    }

    /**
     * Reads a 2- or 4-byte big-endian value with unsigned bytes, so [0x01, 0x02] gives 258; any
     * other size yields 0.
     */
    fun bytes2int(bytes: ByteArray): Int {
        return if (bytes.size == 4) {
            // Kotlin's infix and, shl and or share one precedence and group left to right, so each
            // byte is masked before it is shifted.
            bytes[0].toInt() and 0xFF shl 24 or
                    (bytes[1].toInt() and 0xFF shl 16) or
                    (bytes[2].toInt() and 0xFF shl 8) or
                    (bytes[3].toInt() and 0xFF)
        } else {
            if (bytes.size == 2)
                bytes[0].toInt() and 0xFF shl 8 or
                        (bytes[1].toInt() and 0xFF)
            else 0
        }
    }

    fun bytes2int(high: Byte, low: Byte): Int = bytes2int(byteArrayOf(high, low))

    /**
     * Returns the low eight bits of i, most significant first, so 5 gives "00000101"; -1 returns
     * null, while 255 gives "11111111".
     */
    fun getBits(i: Int): String? {
        if (i == -1) {
            return null
        }
        val byteTest = i.toByte()
        val stringBuffer = StringBuffer()
        stringBuffer.append(byteTest.toInt() shr 7 and 0x1)
            .append(byteTest.toInt() shr 6 and 0x1)
            .append(byteTest.toInt() shr 5 and 0x1)
            .append(byteTest.toInt() shr 4 and 0x1)
            .append(byteTest.toInt() shr 3 and 0x1)
            .append(byteTest.toInt() shr 2 and 0x1)
            .append(byteTest.toInt() shr 1 and 0x1)
            .append(byteTest.toInt() shr 0 and 0x1)
        return stringBuffer.toString()
    }

    /**
     * Hashes timestamp=<curTimeStamp>, a fixed secret parameter and string with MD5 and returns 32
     * uppercase hex characters, each byte zero-padded to two digits; null arguments appear as
     * "null", and if MD5 is unavailable the result is empty.
     */
    fun md5ToStr(curTimeStamp: String?, string: String?): String {
        var md5Str = ""
        val str = "timestamp=" + curTimeStamp + "&secret=YOUR_API_SECRET" + string
        try {
            val md5 = MessageDigest.getInstance("MD5")
            val bytes = md5.digest(str.toByteArray())
            for (b in bytes) {
                var hexStr = Integer.toHexString(b.toInt() and 0xff)
                if (hexStr.length == 1) {
                    hexStr = "0$hexStr"
                }
                md5Str += hexStr
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return md5Str.uppercase()
    }

    /**
     * Matches the default locale's full tag, so zh_CN and zh_TW both count.
     */
    fun isZh(): Boolean {
        val locale = Locale.getDefault()
        val lang = locale.toString()
        return lang.contains("zh") || lang.contains("ZH")
    }

    /**
     * 处理版本号
     */
    fun handleVersion(version: String?): Long {
        // Treats each dot-separated part as a base-100 digit, so "1.2.3" gives 10000 + 200 + 3 =
        // 10203; empty parts are skipped, a version without a dot gives Long.MAX_VALUE, and a
        // non-numeric part makes toInt throw NumberFormatException.
        var longVersion: Long = 0
        if (!version!!.contains(".")) {
            longVersion = java.lang.Long.MAX_VALUE
            return longVersion
        }
        if (version.isEmpty()) {
            longVersion = 0
        } else {
            val split = version.split("\\.".toRegex()).toTypedArray()
            for (i in 1..split.size) {
                if (split[i - 1].isNotEmpty()) {
                    longVersion += (split[i - 1].toInt() * Math.pow(
                        100.0,
                        (split.size - i).toDouble()
                    )).toLong()
                }
            }
        }
        return longVersion
    }

    /**
     * 从输入流中获得字节数组
     */
    @Throws(IOException::class)
    private fun input2byte(inStream: InputStream): ByteArray {
        // Copies in 100-byte chunks until read returns -1 or 0; closing the stream is left to the
        // caller.
        val swapStream = ByteArrayOutputStream()
        val buff = ByteArray(100)
        var rc: Int
        while (inStream.read(buff, 0, 100).also { rc = it } > 0) {
            swapStream.write(buff, 0, rc)
        }
        return swapStream.toByteArray()
    }

    /**
     * 从本地读取文件
     */
    @Throws(IOException::class)
    fun getBytesByPath(path: String): ByteArray {
        // use closes the stream even when reading throws; a missing file surfaces as the declared
        // IOException.
        return FileInputStream(File(path)).use { input2byte(it) }
    }

    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 rounds instead of truncating: 10dp at density 2.75 is 27.5, which becomes 28.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * The asset must hold a JSON array, or asJsonArray throws; each element is mapped with Gson,
     * null results are skipped, and the list is saved under "product" before it is returned.
     */
    fun loadLocalProduct(): List<ProductBean> {
        val list = ArrayList<ProductBean>()
        val defaultJson: String = getJson(App.context, "defaultproducts.json")
        val asJsonArray = JsonParser.parseString(defaultJson).asJsonArray
        for (element in asJsonArray) {
            if (element == null) continue
            val productBean = Gson().fromJson(element, ProductBean::class.java)
            if (productBean != null) list.add(productBean)
        }
        SharedPreferencesManger.putList("product", list)
        return list
    }
}
