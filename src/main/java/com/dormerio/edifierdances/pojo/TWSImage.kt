/*
 * Serializable record holding charge case, left and right earphone image links, plus Online, _id
 * and id values.
 */
package com.dormerio.edifierdances.pojo

import java.io.Serializable

data class TWSImage(val ChargeBinImageLink: String,
                    val LeftHeadPhoneImageLink: String,
                    val Online: Int,
                    val RightHeadPhoneImageLink: String,
                    val _id: String,
                    val id: Int) : Serializable
