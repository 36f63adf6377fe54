/*
 * Holds one palace's chart data: its branch, three separately grouped star lists, an optional
 * daXun label, and body and 来因 flags.
 */
package com.branovio.xuanji.features.divination.board

data class ZiweiPalace(
    val id: Int,
    /** 4×4 网格位置 key */
    val gridKey: String,
    val branch: String,
    val majorStars: List<ZiweiStar>,
    val minorStars: List<ZiweiStar>,
    val adjectiveStars: List<ZiweiStar>,
    val daXun: String?,
    val isBodyPalace: Boolean,
    /** 宫干 + 地支 */
    val stemBranch: String = "",
    /** 是否为来因宫 */
    val isOriginalPalace: Boolean = false,
    /** 附加标注（标题, 内容） */
    val details: List<Pair<String, String>> = emptyList(),
) {
    /**
     * Rebuilt on every read as major, then minor, then adjective stars, keeping each list's own
     * order.
     */
    val allStars: List<ZiweiStar> get() = majorStars + minorStars + adjectiveStars
}
