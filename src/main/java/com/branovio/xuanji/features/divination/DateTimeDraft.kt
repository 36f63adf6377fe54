/*
 * Keeps a date and a time as separate editable strings, joins them into one ISO local date-time,
 * and splits a saved value back apart.
 */
package com.branovio.xuanji.features.divination

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

@Serializable
data class DateTimeDraft(
    val date: String = "",
    val time: String = "",
) {
    /**
     * True when exactly one of the two fields is filled.
     */
    val isPartial: Boolean get() = date.isBlank() != time.isBlank()
    val completedValue: String
        get() = if (date.isBlank() || time.isBlank()) {
            ""
        } else {
            LocalDate.parse(date).atTime(LocalTime.parse(time)).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        }

    companion object {
        fun from(value: String): DateTimeDraft = runCatching {
            // An offset, if present, is dropped rather than converted; any parse failure yields an
            // empty draft.
            val dateTime = runCatching { OffsetDateTime.parse(value).toLocalDateTime() }
                .getOrElse { LocalDateTime.parse(value) }
            DateTimeDraft(
                date = dateTime.toLocalDate().toString(),
                time = dateTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")),
            )
        }.getOrDefault(DateTimeDraft())
    }
}
