package com.branovio.xuanji.features.divination.board

/** 后端识别出的一项盘面格局。 */
data class ZiweiPattern(
    val name: String,
    val description: String,
    val level: String,
    val status: String,
)
