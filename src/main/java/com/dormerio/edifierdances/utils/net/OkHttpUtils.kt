/*
 * Wraps OkHttp for a multipart upload, a GET with query parameters and four file downloads, and
 * delivers their results through one shared Handler. Each method builds its own OkHttpClient and
 * enqueues the request. OkHttp's callback thread does the network and disk work, then posts
 * progress, success or failure through handler, so callbacks run in order on that handler's
 * thread. Downloads stream the body into the given file in 2048-byte chunks. The OTA and Atmos
 * variants then copy the result to a path with "_temp" removed and delete the original. The single
 * instance comes from getInstance, and preProgress is shared by all downloadFile calls.
 */
package com.dormerio.edifierdances.utils.net

import android.os.Handler
import android.util.Log
import com.dormerio.edifierdances.utils.ZLY
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class OkHttpUtils private constructor() {

    /**
     * Handler() binds to the Looper of the thread that creates the instance, and throws if that
     * thread has none. So the first getInstance call must come from a thread with a Looper,
     * normally the main thread, and every callback posted by this class runs there.
     */
    var handler: Handler = Handler()

    /**
     * The last progress value sent by downloadFile. It is read and written only inside handler
     * posts, so only on the handler thread. It is never reset, so step counting continues from
     * whatever the previous download left, e.g. 40 becomes 41 on the next unknown-length chunk.
     */
    var preProgress: Long = 0

    companion object {
        private const val TAG = "OkHttpUtils"

        @Volatile
        private var instance: OkHttpUtils? = null

        /**
         * Double-checked locking. The volatile read skips the lock once the instance exists, and
         * the second check inside the lock keeps two threads that both saw null from creating two
         * instances. The return type is nullable, but nothing here ever sets instance back to
         * null.
         */
        fun getInstance(): OkHttpUtils? {
            if (instance == null) {
                synchronized(OkHttpUtils::class.java) {
                    if (instance == null) {
                        instance = OkHttpUtils()
                    }
                }
            }
            return instance
        }
    }

    /** A non-2xx response: closed and reported through onFailed. */
    private fun postHttpFailure(response: Response, callBack: CallBackPro) {
        // The body is never read, so closing the response frees its connection. The status code
        // stays readable after close, so the posted lambda can still build a message such as "HTTP
        // 404".
        response.close()
        handler.post { callBack.onFailed(IOException("HTTP " + response.code())) }
    }

    /**
     * Result interface for uploadFile and get. onSuccess receives the response body as a String.
     */
    interface CallBack {
        fun onSuccess(o: Any?)
        fun onFailed(e: Exception?)
    }
    /**
     * Result interface for the download methods. onProgressBar receives a percentage, or a step
     * count in downloadFile, and onSuccess receives the path of the finished file.
     */
    interface CallBackPro {
        fun onProgressBar(progress: Long)
        fun onSuccess(o: Any?)
        fun onFailed(e: Exception?)
    }

    fun uploadFile(url: String?, paramsMap: Map<String, Any>, callBack: CallBack) {

        val builder: MultipartBody.Builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        // Only String and File values become parts. Any other value type, and a null value, is
        // skipped without notice. A file is sent under its own name with the content type
        // multipart/form-data.
        for (key in paramsMap.keys) {
            val obj: Any? = paramsMap[key]
            if (obj is String) {
                builder.addFormDataPart(key, obj.toString())
            } else if (obj is File) {
                builder.addFormDataPart(
                    key, obj.name, RequestBody.create(MediaType.parse("multipart/form-data"), obj)
                )
            }
        }
        val build = builder.build()

        // 发送请求
        val request: Request =
            Request.Builder().url(url).post(build).build()
        // A fresh client per call with read, write and connect timeouts of 100000 seconds each, so
        // a long upload is not cut off by OkHttp's short default timeouts.
        OkHttpClient.Builder().readTimeout(100000, TimeUnit.SECONDS).writeTimeout(100000, TimeUnit.SECONDS).connectTimeout(100000, TimeUnit.SECONDS).build().newCall(request)
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post { callBack.onFailed(e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The whole body is read into a String on OkHttp's thread before the status is
                    // checked, and string() also closes the body. A non-2xx status goes to
                    // onFailed as an IOException that carries only the code; the body text is
                    // dropped.
                    val responseStr: String = response.body()!!.string()
                    if (response.isSuccessful) handler.post { callBack.onSuccess(responseStr) }
                    else handler.post { callBack.onFailed(IOException("HTTP " + response.code())) }
                }
            })
    }


    fun downloadFile(file: File, url: String?, callBack: CallBackPro) {
        val parentFile = file.parentFile
        // mkdir creates only the last directory level, so the grandparent must already exist. Its
        // result and any createNewFile failure are ignored; FileOutputStream below creates or
        // truncates the file either way.
        if (!parentFile.exists()) {
            parentFile.mkdir()
        }
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        val buildStart = Request.Builder().url(url).get().build()
        // The 30-second read and write timeouts apply to each single read or write, not to the
        // whole transfer, so a large file can take longer as long as data keeps arriving.
        OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build().newCall(buildStart).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onFailed(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx response is closed and reported through onFailed.
                if (response.isSuccessful) {
                    ZLY.Log(TAG, "Execute APP DOWNLOAD curThread:" + Thread.currentThread().name)
                    val responseBody: ResponseBody = response.body()!!
                    // contentLength is -1 when the server sends no length, for example on a
                    // chunked response. The negative branch below exists for that case.
                    val totalLength = responseBody.contentLength()
                    val byteStream = responseBody.byteStream()
                    val fileOutputStream = FileOutputStream(file)
                    val buffer = ByteArray(0x800)
                    var sum = 0
                    var len = 0
                    try {
                    while (byteStream.read(buffer).also { len = it } != -1) {
                        // finalNum is a new val for each chunk, so each posted lambda sees the
                        // byte count at its own chunk. If the lambda captured the var sum instead,
                        // posts that run later would read an already larger total.
                        val finalNum = sum + len
                        fileOutputStream.write(buffer, 0, len)
                        sum = finalNum
                        handler.post {
                            // The 100L forces Long arithmetic. With totalLength 8192, the first
                            // 2048-byte chunk gives 2048*100/8192 = 25. With totalLength -1 it
                            // gives -204800, so the step branch runs instead.
                            val progress = finalNum * 100L / totalLength

                                ZLY.Log(
                                    TAG,
                                    "progress:"
                                            + progress + ",finalNum:" + finalNum + ",totalLength:" + totalLength + ",preProgress:" + preProgress
                                )
                                // A negative value means the progress could not be computed; advance step by step instead
                                if (progress < 0) {
                                    preProgress += 1
                                    callBack.onProgressBar(preProgress)
                                } else {
                                    preProgress = progress
                                    callBack.onProgressBar(progress)
                                }

                        }
                    }
                    } catch (e: IOException) {
                        // The partial file is deleted, so the post below does not call onSuccess.
                        file.delete()
                        handler.post { callBack.onFailed(e) }
                    }
                    // These lines run after the catch as well, so the streams are closed whether
                    // the copy loop finished or threw.
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    byteStream.close()
                    // This is queued on the same handler after all progress posts, so onSuccess
                    // comes after the last onProgressBar. file.exists() is checked when the post
                    // runs, not when it is queued.
                    handler.post {
                        if (file.exists()) {
                            ZLY.Log(TAG, "------onSuccess-----")
                            callBack.onSuccess(file.path)
                        }
                    }
                } else {
                    postHttpFailure(response, callBack)
                }
            }
        })
    }


    fun downloadOTAFile(file: File, url: String?, callBack: CallBackPro) {
        val parentFile = file.parentFile
        if (!parentFile.exists()) {
            parentFile.mkdir()
        }
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Asking for identity encoding stops OkHttp from adding gzip on its own. A transparently
        // decompressed body has no known length, which would leave contentLength at -1. url!!
        // throws at once on a null url, before any request is made.
        val buildStart = Request.Builder().header("Accept-Encoding", "identity")
            .url(url!!).get().build()
        OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30,
            TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build().newCall(buildStart)
            .enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post { callBack.onFailed(e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val responseBody: ResponseBody = response.body()!!
                        val totalLength = responseBody.contentLength()
                        ZLY.Log(TAG, "totalLength:$totalLength")
                        val byteStream = responseBody.byteStream()
                        val fileOutputStream = FileOutputStream(file)
                        val buffer = ByteArray(0x800)
                        var sum = 0
                        var len = 0
                        try {
                        while (byteStream.read(buffer).also { len = it } != -1) {
                            sum += len
                            fileOutputStream.write(buffer, 0, len)
                            val finalSum = sum
                            handler.post {
                                // There is no step fallback here. If totalLength is -1, the
                                // percentages come out negative and are passed on unchanged.
                                val progress = finalSum * 100L / totalLength
                                ZLY.Log(TAG,"progress:$progress")
                                callBack.onProgressBar(progress)
                            }
                        }
                        } catch (e: IOException) {
                            // The partial file is deleted, so the copy below fails and reports
                            // nothing more.
                            file.delete()
                            handler.post { callBack.onFailed(e) }
                        }
                        fileOutputStream.flush()
                        fileOutputStream.close()
                        byteStream.close()
                        val otaTempPath = file.absolutePath
                        ZLY.Log(TAG,"onSuccess_otaTempPath:$otaTempPath")
                        // The regex replace removes every "_temp" anywhere in the absolute path,
                        // directory names included. For example, /sdcard/ota/fw_temp.bin becomes
                        // /sdcard/ota/fw.bin.
                        val otaPath = otaTempPath.replace("_temp".toRegex(), "")
                        // onSuccess fires only after the copy succeeds. copyFile also deletes the
                        // temp file; a failed copy of a complete download reports onFailed.
                        if (copyFile(otaTempPath, otaPath)) {
                            // Despite its name, tempFile refers to the copied target. Its
                            // existence is checked again when the post runs on the handler thread.
                            val tempFile = File(otaPath)
                            handler.post { if (tempFile.exists()) callBack.onSuccess(tempFile.path) }
                        } else if (file.exists()) handler.post { callBack.onFailed(null) }
                    } else {
                        postHttpFailure(response, callBack)
                    }
                }
            })
    }


    /**
     * Follows the same flow as downloadOTAFile, including the identity encoding and the copy to
     * the path without "_temp". It differs only in the exceptions it catches and in how it reports
     * a failed status.
     */
    fun downloadAtmosFile(file: File, url: String?, callBack: CallBackPro) {
        val parentFile = file.parentFile
        if (!parentFile.exists()) {
            parentFile.mkdir()
        }
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        val request = Request.Builder().header("Accept-Encoding", "identity")
            .url(url)
            .get()
            .build()
        val client = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onFailed(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody: ResponseBody = response.body()!!
                    val totalLength = responseBody.contentLength()

                    val byteStream = responseBody.byteStream()
                    val fileOutputStream = FileOutputStream(file)
                    val buffer = ByteArray(0x800)
                    var sum = 0
                    var len = 0
                    // Unlike the other downloads, this loop catches every Exception, not only
                    // IOException, and logs it with android.util.Log. It then deletes the partial
                    // file and reports the exception.
                    try {
                        while (byteStream.read(buffer).also { len = it } != -1) {
                            sum += len
                            fileOutputStream.write(buffer, 0, len)
                            val finalSum = sum
                            handler.post {
                                val progress = finalSum * 100L / totalLength
                                ZLY.Log(TAG,"progress:$progress")
                                callBack.onProgressBar(progress)
                            }
                        }
                    }catch (e: Exception) {
                        Log.d(TAG,"Exception: $e")
                        file.delete()
                        handler.post {
                            callBack.onFailed(e)
                        }
                    }

                    fileOutputStream.flush()
                    fileOutputStream.close()
                    byteStream.close()

                    val otaTempPath = file.absolutePath
                    ZLY.Log(TAG,"onSuccess_otaTempPath:$otaTempPath")
                    val otaPath = otaTempPath.replace("_temp".toRegex(), "")

                    // A complete download is copied to the path without "_temp", and onSuccess
                    // gets that new path. If the copy fails while the downloaded file still
                    // exists, onFailed(null) is posted.
                    if (copyFile(otaTempPath, otaPath)) {
                        val tempFile = File(otaPath)
                        handler.post { if (tempFile.exists()) callBack.onSuccess(tempFile.path) }
                    } else if (file.exists()) handler.post { callBack.onFailed(null) }
                } else{
                    // A non-2xx response reports failure here with a null exception.
                    response.close()
                    handler.post { callBack.onFailed(null) }
                }
            }

        })
    }

    fun downloadMagicOTAFile(file: File, url: String?, callBack: CallBackPro) {
        val parentFile = file.parentFile
        if (!parentFile.exists()) {
            parentFile.mkdir()
        }
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // No Accept-Encoding header is set here. If the server compresses the body, contentLength
        // is -1 and the progress values sent below are negative.
        val buildStart = Request.Builder().url(url).get().build()
        OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS).build().newCall(buildStart).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onFailed(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseBody: ResponseBody = response.body()!!
                    val totalLength = responseBody.contentLength()
                    val byteStream = responseBody.byteStream()
                    val fileOutputStream = FileOutputStream(file)
                    val buffer = ByteArray(0x800)
                    var sum = 0
                    var len = 0
                    try {
                    while (byteStream.read(buffer).also { len = it } != -1) {
                        sum += len
                        fileOutputStream.write(buffer, 0, len)
                        val finalSum = sum
                        handler.post {
                            val progress = finalSum * 100L / totalLength
                            ZLY.Log(TAG,"progress:$progress")
                            callBack.onProgressBar(progress)
                        }
                    }
                    } catch (e: IOException) {
                        // The partial file is deleted, so onSuccess is not called below.
                        file.delete()
                        handler.post { callBack.onFailed(e) }
                    }

                    fileOutputStream.flush()
                    fileOutputStream.close()
                    byteStream.close()

                    // This path is only logged and handed to onSuccess below. No copy or rename
                    // happens for this download.
                    val otaTempPath = file.absolutePath
                    ZLY.Log(TAG,"onSuccess_otaTempPath:$otaTempPath")

                    // Posted through handler, after the progress posts. The file keeps its
                    // original name and is not copied.
                    handler.post { if (file.exists()) callBack.onSuccess(otaTempPath) }
                } else {
                    postHttpFailure(response, callBack)
                }
            }
        })
    }

    /**
     * Returns true only when tempFilePath exists and the copy loop runs to the end. The use blocks
     * close both streams before the source is deleted, and the result of delete is not checked. A
     * missing source returns false without logging. Any exception is logged and also returns
     * false, which leaves the source file in place.
     */
    private fun copyFile(tempFilePath: String, newFilePath: String): Boolean {
        try {
            val tempFile = File(tempFilePath)

            if (tempFile.exists()) {
                FileInputStream(tempFilePath).use { hasPath ->
                FileOutputStream(newFilePath).use { newFile ->
                val buffer = ByteArray(1444)
                var length: Int
                while (hasPath.read(buffer).also { length = it } != -1) {
                    newFile.write(buffer, 0, length)
                }
                }
                }
                tempFile.delete()
                return true
            }
        } catch (e: Exception) {
            ZLY.Log(TAG,"复制单个文件操作出错")
            e.printStackTrace()
        }
        return false
    }

    //GET
    fun get(url: String?, map: Map<String, String>, callBack: CallBack, clazz: Class<*>?) {
        val stringBuffer = StringBuffer()
        stringBuffer.append(url)
        if (stringBuffer.indexOf("?") != -1) {
            if (stringBuffer.indexOf("?") != stringBuffer.length - 1) {
                stringBuffer.append("&")
            }
        } else {
            stringBuffer.append("?")
        }
        for ((key, value) in map) {
            val mKey = key
            val mValues = value
            stringBuffer.append(URLEncoder.encode(mKey, "UTF-8")).append("=").append(URLEncoder.encode(mValues, "UTF-8")).append("&")
        }
        if (stringBuffer.indexOf("&") != -1) {
            stringBuffer.deleteCharAt(stringBuffer.lastIndexOf("&"))
        }

        // A plain OkHttpClient with OkHttp's default timeouts, unlike the clients with explicit
        // timeouts above.
        val okHttpClient = OkHttpClient()

        val request = Request.Builder().get().url(stringBuffer.toString()).build()
        okHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { callBack.onFailed(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                // Any status, non-2xx included, is passed to onSuccess as the body text. Only a
                // transport failure reaches onFailed.
                val o: String = response.body()!!.string()
                handler.post { callBack.onSuccess(o) }
            }
        })

    }
}
