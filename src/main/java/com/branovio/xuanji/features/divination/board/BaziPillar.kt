/*
 * Holds display text for one of the four chart pillars, built by BaziDisplayData.pillars together
 * with its hidden stems.
 */
package com.branovio.xuanji.features.divination.board

internal data class BaziPillar(
    val key: String,
    val label: String,
    val ganzhi: String,
    val tenGod: String,
    val hidden: List<BaziHidden>,
    val nayin: String,
    val starLuck: String,
    val selfSitting: String,
    val xunKong: String,
    val nature: String,
)
