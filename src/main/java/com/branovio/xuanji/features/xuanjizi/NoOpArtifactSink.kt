/*
 * Private callback that accepts two strings and ignores both of them.
 */
package com.branovio.xuanji.features.xuanjizi

private val noOpArtifactSink = { _: String, _: String -> }
