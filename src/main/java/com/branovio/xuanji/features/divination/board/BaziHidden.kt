/*
 * Holds one hidden stem's stem, element and ten god labels.
 */
package com.branovio.xuanji.features.divination.board

internal data class BaziHidden(val stem: String, val element: String, val tenGod: String)
