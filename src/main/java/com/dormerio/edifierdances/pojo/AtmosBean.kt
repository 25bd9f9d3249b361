package com.dormerio.edifierdances.pojo

/**
 * An ambient sound of the hot list (parsed by Gson from the server's JSON) or of the favourites
 * table (AtmosBeanLite). Every field defaults to null: a bean with only id set matches on id alone.
 */
class AtmosBean {
    var id: Int? = null
    var title: String? = null
    var icon: String? = null
    var gif: String? = null
    var sourceLink: String? = null
    var description: String? = null
    var subject: Int? = null
    var publish: Boolean? = null
}
