/*
 * Four text fields that passData fills from one JSON array.
 */
package com.branovio.xuanji.features.divination.board

data class BoardPass(val branch: String, val general: String, val relation: String, val palace: String)
