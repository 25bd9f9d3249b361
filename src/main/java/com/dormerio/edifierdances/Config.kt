/*
 * Holds a shared, mutable list of six colon-separated three-byte address prefixes that callers may
 * change.
 */
package com.dormerio.edifierdances

public val DORMERIO_MAC = mutableListOf(
    "5C:C6:E9",
    "60:F4:3A",
    "FC:E8:06",
    "0C:AE:BD",
    "20:2A:48",
    "AC:6E:DB")
