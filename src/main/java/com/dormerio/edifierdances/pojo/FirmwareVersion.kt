/*
 * Immutable record of one firmware release for Gson mapping, where two properties take JSON keys
 * from @SerializedName and the rest use their own names.
 */
package com.dormerio.edifierdances.pojo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FirmwareVersion(
    val FirmwareId: String,
    @SerializedName("FirmwareLink") val firmwareLink: String,
    @SerializedName("FirmwareVersionNo") val firmwareVersionNo: String,
    val PublishAt: String,
    val PublishDescription: String,
    val UpdateAt: String,
    val __v: Int,
    val _id: String,
    val id: Int
) : Serializable
