/*
 * Requests the birth profile endpoint with the token and returns the "profile" object of its data.
 */
package com.branovio.xuanji.features.archive

import kotlinx.serialization.json.JsonObject

internal class BirthProfileFetch(
    private val repository: PortraitRepository,
    private val token: String,
) {
    suspend fun run(): JsonObject = repository.api.getData("/xuanjizi/profile/birth", token).obj("profile")
}
