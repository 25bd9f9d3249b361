package com.dormerio.edifierdances.utils

/** The languages of the multi-language texts from the server; the tag is the name in lower case. */
enum class LANGUAGE { ZH, EN }

/**
 * The text of language's tag in a string such as "<zh>派对音箱</zh><en>Party speakers</en>"; a
 * string without that tag is returned whole.
 */
fun xmlString2LocalString(s: String, language: LANGUAGE): String {
    val tag = language.name.lowercase()
    return Regex("<$tag>(.*?)</$tag>", RegexOption.DOT_MATCHES_ALL).find(s)?.groupValues?.get(1) ?: s
}
