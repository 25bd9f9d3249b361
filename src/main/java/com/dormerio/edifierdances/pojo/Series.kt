/*
 * Serializable series record; localName always passes name to xmlString2LocalString with
 * LANGUAGE.ZH, so the result never follows any other language choice.
 */
package com.dormerio.edifierdances.pojo

import com.dormerio.edifierdances.utils.LANGUAGE
import com.dormerio.edifierdances.utils.xmlString2LocalString
import java.io.Serializable

data class Series(val clazz: Int,
                  val description: String,
                  val id: Int,
                  val img: String,
                  val name: String,
                  val series_id: Int,
                  val skin: Int,
                  val support_app: Int):Serializable{
    fun localName(): String {
        return xmlString2LocalString(name, LANGUAGE.ZH)
    }
}
