/*
 * Holds one product record read from JSON by Gson: its display text, flags, links, Bluetooth UUID
 * strings, series numbers, image lists and firmware versions. Properties with @SerializedName take
 * a capitalized JSON key under a camelCase Kotlin name, while the others, such as ProductSPPUuid
 * or __v, must match their JSON key exactly.
 */
package com.dormerio.edifierdances.pojo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * With Gson's default setup, a key missing from the JSON leaves its property null or zero despite
 * the non-null Kotlin type. Java serialization of an instance also writes the three nested lists,
 * so TWSImage, OtherImagesBean and FirmwareVersion must be Serializable or writing throws
 * NotSerializableException.
 */
data class ProductBean(
    val CreateAt: String,
    val Description: String,
    val HeadsetType: Int,
    @SerializedName("IsFirmwareUpdate") val isFirmwareUpdate:Boolean,
    val IsMFICertification: Boolean,
    @SerializedName("IsPublish") val isPublish:Boolean,
    val IsTWS: Boolean,
    val MallLink: String,
    @SerializedName("Name") val name: String,
    val Note: String,
    val OS: Int,
    @SerializedName("ProductAppName") val productAppName:String,
    val ProductDesc:String,
    val ProductId: String,
    @SerializedName("ProductImageLink") val productImageLink: String,
    @SerializedName("ProductManualLink") val productManualLink: String,
    @SerializedName("ProductModel") val productModel: String,
    @SerializedName("ProductName") val productName: String,
    @SerializedName("ProductReadUuid") val productReadUuid: String,
    val ProductSPPUuid: String,
    val ProductScheme: String,
    @SerializedName("ProductSearchUuid") val productSearchUuid: String,
    @SerializedName("ProductServiceUuid") val productServiceUuid: String,
    @SerializedName("ProductWriteUuid") val productWriteUuid: String,
    @SerializedName("Series") val series: List<Int>,
    val ShowArea: Int,
    val UpdateAt: String,
    val VendorId: String,
    val Weight: Int,
    val __v: Int,
    val _id: String,
    val id: Int,
    val is_show: Int,
    val TWSImages: List<TWSImage>,
    val otherImages: List<OtherImagesBean>,
    @SerializedName("FirmwareVersion") val firmwareVersion: List<FirmwareVersion>
): Serializable
