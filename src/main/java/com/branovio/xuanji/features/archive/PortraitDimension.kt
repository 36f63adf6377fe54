/*
 * One labelled trait within a group; its value may be null.
 */
package com.branovio.xuanji.features.archive

data class PortraitDimension(
    val group: String,
    val key: String,
    val label: String,
    val value: Double?,
    val source: String,
    val evidenceIds: List<String>,
    val explanation: String
)
