/*
 * Runs one upload per enqueued intent on JobIntentService's background thread. The OTABean from
 * the intent is turned into a JSON tree by Gson, each top-level field becomes a form part, and the
 * form is posted with OkHttp. The response code or the IOException is only logged; nothing is
 * retried or returned.
 */
package com.dormerio.edifierdances.service

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.dormerio.edifierdances.pojo.OTABean
import com.dormerio.edifierdances.utils.ZLY
import com.dormerio.edifierdances.utils.net.URLConstants
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends firmware update records (OTABean in the "ota_info" extra) to the update statistics in the
 * background, as a multipart form with one part per non-null field.
 */
class AsynJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // An intent without the extra, or holding another type, is dropped silently.
        val ota = intent.getSerializableExtra("ota_info") as? OTABean ?: return
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in Gson().toJsonTree(ota).asJsonObject.entrySet()) {
            form.addFormDataPart(key, value.asString)
        }
        val request = Request.Builder().url(URLConstants.OTA_UPGRADE_URL).post(form.build()).build()
        try {
            // Blocking execute runs on the worker thread; use closes the response.
            OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                .build().newCall(request).execute().use { ZLY.Log(TAG, "addOtaStatistics: ${it.code()}") }
        } catch (e: IOException) {
            ZLY.Log(TAG, "addOtaStatistics: $e")
        }
    }

    companion object {
        private const val TAG = "AsynJobIntentService"
        /**
         * JobIntentService needs the same id for every enqueue of this class.
         */
        private const val JOB_ID = 1001

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, AsynJobIntentService::class.java, JOB_ID, work)
        }
    }
}
