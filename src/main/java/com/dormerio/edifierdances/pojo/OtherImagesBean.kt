/*
 * Holds a nullable id, tit text and image link, serializable through Java object serialization.
 */
package com.dormerio.edifierdances.pojo

import java.io.Serializable

data class OtherImagesBean (var id:Int?,var tit:String?,var imgLink:String?):Serializable
