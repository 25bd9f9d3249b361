package com.dormerio.edifierdances.pojo

import java.io.Serializable

/**
 * Java serialization needs every property type, including TWSImage, OtherImagesBean,
 * FirmwareVersion and the list objects, to be Serializable too, or writing fails with
 * NotSerializableException. Generated equals and hashCode compare all properties, lists included.
 */
data class ProductBean(
    val CreateAt: String,
    val Description: String,
    val HeadsetType: Int,
    val IsFirmwareUpdate:Boolean,
    val IsMFICertification: Boolean,
    val IsPublish:Boolean,
    val IsTWS: Boolean,
    val MallLink: String,
    val Name: String,
    val Note: String,
    val OS: Int,
    val ProductAppName:String,
    val ProductDesc:String,
    val ProductId: String,
    val ProductImageLink: String,
    val ProductManualLink: String,
    val ProductModel: String,
    val ProductName: String,
    val ProductReadUuid: String,
    val ProductSPPUuid: String,
    val ProductScheme: String,
    val ProductSearchUuid: String,
    val ProductServiceUuid: String,
    val ProductWriteUuid: String,
    val Series: List<Int>,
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
    val FirmwareVersion: List<FirmwareVersion>
): Serializable
