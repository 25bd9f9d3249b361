/*
 * Groups product model strings as compile-time constants, usable in when branches and annotations.
 */
package com.dormerio.edifierdances.pojo

object PRODUCT {
    const val A3_8s: String = "A3-8s"
    const val D3_8: String = "D3-8"
    const val PK305: String = "PK305"
}
