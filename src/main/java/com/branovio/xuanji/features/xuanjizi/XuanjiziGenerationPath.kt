/*
 * Picks the streaming endpoint path for a deep report or a query.
 */
package com.branovio.xuanji.features.xuanjizi

fun xuanjiziGenerationPath(deepReport: Boolean): String =
    if (deepReport) "/xuanjizi/chart/interpret/stream" else "/xuanjizi/query/stream"
