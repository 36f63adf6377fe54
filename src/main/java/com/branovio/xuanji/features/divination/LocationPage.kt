/*
 * Holds one page of City results plus whether more pages follow.
 */
package com.branovio.xuanji.features.divination

data class LocationPage(val locations: List<City>, val hasMore: Boolean)
