/*
 * Holds a star's name, brightness, optional mutagen, and whether it is major.
 */
package com.branovio.xuanji.features.divination.board

data class ZiweiStar(
  val name: String,
  val brightness: String,
  val mutagen: String?,
  val isMajor: Boolean,
)
