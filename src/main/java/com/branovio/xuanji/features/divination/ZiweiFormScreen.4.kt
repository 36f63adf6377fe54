package com.branovio.xuanji.features.divination

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Turns a birth date, time, longitude and timezone into a true solar time caption.
// Returns null when the input is blank or cannot be parsed.
fun solarTimeCaption(value: String, longitude: String, timezone: String): String? = runCatching {
    if (value.isBlank() || longitude.isBlank()) return@runCatching null
    val instant = OffsetDateTime.parse(normalizedTime(value, timezone))
    val day = instant.dayOfYear
    // Day 1 maps to angle zero.
    val b = 2.0 * PI * (day - 1) / 365.0
    // Equation of time, in minutes
    val equationMinutes = 229.18 * (
        0.000075 +
            0.001868 * cos(b) -
            0.032077 * sin(b) -
            0.014615 * cos(2.0 * b) -
            0.040849 * sin(2.0 * b)
        )
    val offsetHours = instant.offset.totalSeconds / 3600.0
    // The sun crosses one degree every 4 minutes, and the zone meridian is offset hours × 15°.
    // Longitude 116.4 at +08:00 gives 4 × (116.4 − 120) = −14.4 minutes.
    val longitudeCorrection = 4.0 * (longitude.toDouble() - offsetHours * 15.0)
    // Fractional seconds are truncated toward zero.
    val solarInstant = instant.plusSeconds(((equationMinutes + longitudeCorrection) * 60.0).toLong())
    "真太阳时 " + solarInstant.format(DateTimeFormatter.ofPattern("HH:mm"))
}.getOrNull()
