package com.branovio.xuanji.features.divination

/** 离线地点目录中的一个国家或地区，code 为其 ISO 代码。 */
data class LocationCountry(val code: String, val name: String) {
    val adminLabelLong: String get() = "$name · $code"
}
