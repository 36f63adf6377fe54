/*
 * Private do-nothing callback with the same two-string shape as artifactFocusHandler's result.
 */
package com.branovio.xuanji.features.xuanjizi

private val noOpFocusSink = { _: String, _: String -> }
