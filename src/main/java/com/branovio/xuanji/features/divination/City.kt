/*
 * Serializable place record holding coordinates, time zone and hierarchy flags, identified by a
 * key derived from its fields.
 */
package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

@Serializable
data class City(
  val name: String,
  val region: String,
  val longitude: Double,
  val latitude: Double,
  val timezone: String = "Asia/Shanghai",
  val id: String = "",
  val countryCode: String = "",
  val administrativePath: String = "",
  val timezoneSource: String = "legacy",
  val hasChildren: Boolean = false,
  val selectable: Boolean = true,
) {
  /**
   * A blank id falls back to region/name/longitude/latitude, for example "Hubei/Wuhan/114.3/30.6";
   * otherwise the id is returned unchanged.
   */
  val key: String get() =
    if (id.isBlank()) "$region/$name/$longitude/$latitude" else id
}
