/*
 * Private callback with sendQueryHandler's JsonObject-and-string shape that discards both
 * arguments.
 */
package com.branovio.xuanji.features.xuanjizi

import kotlinx.serialization.json.JsonObject

private val noOpJsonSink = { _: JsonObject, _: String -> }
