/*
 * Fetches today's quote by passing the epoch-day number of the current system-zone date to the
 * library service.
 */
package com.branovio.xuanji.features.library

import android.content.Context

import java.time.LocalDate

fun fetchDailyQuote(context: Context): SutraLibraryService.SearchResult? {
    val day = LocalDate.now().toEpochDay()
    return SutraLibraryService.dailyQuote(context, day)
}
