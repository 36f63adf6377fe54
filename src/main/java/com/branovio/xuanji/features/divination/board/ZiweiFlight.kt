package com.branovio.xuanji.features.divination.board

/** 一次四化飞星：从一座宫位（按其宫干）飞到一座宫位。 */
data class ZiweiFlight(
    val from: String, // 出度宫名
    val to: String, // 落入宫名
    val stem: String, // 宫干
    val star: String, // 四化星名
    val hua: String, // 禄 / 权 / 科 / 忌
    val self: Boolean, // 自化（化入本宫）
)
