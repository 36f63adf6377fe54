/*
 * Lists the seven chart modules, pairing each stable raw key with a display title, a subtitle and
 * the backend path that computes that chart.
 */
package com.branovio.xuanji.core.model

/**
 * 七大排盘的标识、展示名与对应后端端点。
 */
@Suppress("MagicNumber")
enum class DivinationModule(val raw: String, val title: String, val subtitle: String, val endpoint: String) {
    ZIWEI("ziwei", "紫微斗数", "十二宫命盘与人生阶段", "/ziwei/calculate"),
    BAZI("bazi", "四柱八字", "长期结构、十神与大运", "/bazi/calculate"),
    QIMEN("qimen", "奇门遁甲", "时机、方位与行动策略", "/qimen/calculate"),
    TAIYI("taiyi", "太乙神数", "主客关系与局势权重", "/taiyi/enhanced"),
    LIUREN("liuren", "大六壬", "课传、神煞与应期", "/liuren/enhanced"),
    LIUYAO("liuyao", "六爻卜卦", "纳甲六亲、动变与应期", "/liuyao/cast"),
    QIZHENG("qizheng", "七政四余", "果老星宗、七曜四余与十二宫", "/qizheng/calculate");

    companion object {
        /**
         * Exact, case-sensitive match on raw, so null, unknown or differently cased keys give null
         * instead of throwing as valueOf would.
         */
        fun fromRaw(raw: String?): DivinationModule? = entries.firstOrNull { it.raw == raw }
    }
}
