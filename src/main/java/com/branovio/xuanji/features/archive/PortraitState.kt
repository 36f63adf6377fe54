/*
 * Holds an owner, its portrait data, a loading flag, an optional error and an
 * expired-authentication flag; the defaults give an empty owner, no error and both flags false.
 */
package com.branovio.xuanji.features.archive

data class PortraitState(
    val owner: String = "",
    val data: PortraitData = PortraitData(),
    val loading: Boolean = false,
    val error: String? = null,
    val authenticationExpired: Boolean = false
)
