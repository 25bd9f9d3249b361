/*
 * Holds one upgrade record as ten nullable, mutable fields; Serializable lets instances pass
 * through Java object serialization.
 */
package com.dormerio.edifierdances.pojo

import java.io.Serializable

data class OTABean(
    var name:String?,var earbudModel:String?,var mac:String?,var currentVersion:String?,
    var targetVersion:String?,var date:String?,var appVersion:String?,var startUpgrade:Int?,
    var successfulUpgrade:Int?,var phoneModel:String?
):Serializable
