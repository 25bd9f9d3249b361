package com.dormerio.edifierdances.utils

import android.content.Context
import android.content.SharedPreferences
import com.dormerio.edifierdances.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's preferences, usable from any thread once App.onCreate has set App.context. Lists are
 * kept as JSON strings.
 */
object SharedPreferencesManger {

    private val preferences: SharedPreferences
        get() = App.context.getSharedPreferences("config", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean): Boolean = preferences.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    /** The stored string, or def ("" unless given) when there is none. */
    @JvmStatic
    @JvmOverloads
    fun getString(key: String, def: String = ""): String = preferences.getString(key, def) ?: def

    /** A null value removes the key. */
    @JvmStatic
    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun putList(key: String, list: List<*>) = putString(key, Gson().toJson(list))

    /**
     * The stored list as a new mutable list of T (reified, so the elements come back as T, e.g. Int
     * rather than Double), or null when none is stored.
     */
    inline fun <reified T> getList(key: String): MutableList<T>? {
        val json = getString(key)
        return if (json.isEmpty()) null
        else Gson().fromJson(json, object : TypeToken<MutableList<T>>() {}.type)
    }

    /** The stored list of Ints, empty when none is stored. */
    fun getListNotNull(key: String): MutableList<Int> = getList(key) ?: mutableListOf()
}
