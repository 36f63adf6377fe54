/*
 * Expands single-character or alternate-form names to full names; empty input becomes 未载.
 */
package com.branovio.xuanji.features.divination.board

object LiuShen {
    fun normalize(raw: String): String = when (raw) {
        "武" -> "玄武"
        "蛇" -> "螣蛇"
        "陈", "陳" -> "勾陈"
        "雀" -> "朱雀"
        "龍", "龙" -> "青龙"
        "虎" -> "白虎"
        "" -> "未载"
        else -> raw
    }
}
