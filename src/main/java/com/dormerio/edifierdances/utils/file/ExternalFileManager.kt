package com.dormerio.edifierdances.utils.file

import android.content.Context
import java.io.File

/**
 * Paths of the files the app downloads, under its external files directory (its internal one when
 * no external storage is mounted). The directories are created when a path is asked for.
 */
class ExternalFileManager private constructor() {

    private lateinit var root: File

    fun onCreate(context: Context) {
        root = context.getExternalFilesDir(null) ?: context.filesDir
    }

    /** <root>/atmos/<name> */
    fun getExternalAtmosByName(name: String): String = path(File(root, "atmos"), name)

    /** <root>/ota/<uuid>/<name>, one directory per product; <root>/ota/<name> without a uuid. */
    fun getExternalOTAPathByUuid(uuid: String?, name: String): String =
        path(File(root, "ota/${uuid.orEmpty()}"), name)

    private fun path(dir: File, name: String): String {
        dir.mkdirs()
        return File(dir, name).absolutePath
    }

    companion object {
        private val instance = ExternalFileManager()

        fun get(): ExternalFileManager = instance
    }
}
