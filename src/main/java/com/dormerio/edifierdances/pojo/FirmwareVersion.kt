package com.dormerio.edifierdances.pojo

import java.io.Serializable

/**
 * Serializable, so renaming a property changes the serialized form of instances.
 */
data class FirmwareVersion(
    val FirmwareId: String,
    val FirmwareLink: String,
    val FirmwareVersionNo: String,
    val PublishAt: String,
    val PublishDescription: String,
    val UpdateAt: String,
    val __v: Int,
    val _id: String,
    val id: Int
) : Serializable
