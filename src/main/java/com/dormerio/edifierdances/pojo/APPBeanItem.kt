/*
 * Holds one app entry's listing fields, and data-class equality compares all thirteen properties.
 */
package com.dormerio.edifierdances.pojo

data class APPBeanItem(
    val appCode: Int,
    val appDownloadPage: String,
    val appLinkAddress: String,
    val appLogo: String,
    val appName: String,
    val appPreviewImage: String,
    val appStoreLink: String,
    val appVersion: String,
    val createAt: String,
    val description: String,
    val googlePlayLink: String,
    val id: Int,
    val synopsis: String
)
