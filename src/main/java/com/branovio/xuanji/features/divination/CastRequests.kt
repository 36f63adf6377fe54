/*
 * Turns the cast form's text fields into a JSON request for the chosen divination module. payload
 * first checks the date draft, gender, coordinates, year and month. It then builds one request
 * class per module and encodes it through requestJson. Birth and event times pass through
 * normalizedTime, which turns them into ISO offset strings. withLocation swaps a city into the
 * form and strips the offsets from stored times so that they are read in the new zone.
 */
package com.branovio.xuanji.features.divination

import com.branovio.xuanji.core.model.DivinationModule
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonObject

/**
 * encodeDefaults writes fields left at their defaults, while explicitNulls = false leaves null
 * properties out, so blank optional fields are absent from the request.
 */
private val requestJson = Json {
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Accepts an offset timestamp or a local one with a space or T; "2024-03-01 08:00" in
 * Asia/Shanghai becomes "2024-03-01T08:00:00+08:00".
 */
fun normalizedTime(value: String, timezone: String): String {
    val text = value.trim().replace(' ', 'T')
    val offset = runCatching { OffsetDateTime.parse(text) }.getOrElse {
        val time = LocalDateTime.parse(text)
        // A gap gives zero valid offsets and an overlap gives two, so both are rejected instead of
        // guessed.
        val validOffsets = ZoneId.of(timezone).rules.getValidOffsets(time)
        require(validOffsets.size == 1) {
            "该时间处于夏令时切换，请填写明确的时区偏移"
        }
        time.atOffset(validOffsets.single())
    }
    return offset.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

/**
 * now is only called when target is blank for the event-time modules, so tests can pass a fixed
 * clock.
 */
fun CastFormState.payload(
    module: DivinationModule,
    manualYaos: List<Int>,
    now: () -> String = { OffsetDateTime.now(ZoneId.of(timezone)).toString() },
): JsonObject {
    require(!dateTimeDraft.isPartial, { "请补全日期和时间" })
    // ZoneId.of checks the timezone text and yields its id for every request.
    val zone = ZoneId.of(timezone).id
    require(gender in listOf("male", "female"), { "请选择性别" })
    val lon = number(longitude, -180.0, 180.0)
    val lat = number(latitude, -90.0, 90.0)
    val yr = year(targetYear)
    // Blank means no month, while "13" or "abc" throw.
    val month = when {
        targetMonth.isBlank() -> null
        else -> targetMonth.toIntOrNull()?.takeIf { it in 1..12 }
            ?: throw IllegalArgumentException("月份须为 1 至 12")
    }
    val place = city.trim().ifEmpty { null }
    return when (module) {
        DivinationModule.ZIWEI -> requestJson.encodeToJsonElement(
            ZiweiRequest(
                birthTime(zone),
                zone,
                gender,
                method.ifEmpty { "sanhe" },
                chartType,
                place,
                lon,
                lat,
                yr,
                month,
                useJieqi,
                applyEot,
            ),
        )
        DivinationModule.BAZI -> requestJson.encodeToJsonElement(BaziRequest(birthTime(zone), zone, gender, lon, yr))
        DivinationModule.QIMEN -> requestJson.encodeToJsonElement(
            QimenRequest(eventTime(now, zone), zone, method.ifEmpty { "chaibu" }, place, lon, lat),
        )
        DivinationModule.TAIYI -> requestJson.encodeToJsonElement(
            TaiyiRequest(eventTime(now, zone), zone, contextType, jiStyle.toInt(), taiyiMethod.toInt(), place, lon),
        )
        DivinationModule.LIUREN -> requestJson.encodeToJsonElement(
            LiurenRequest(eventTime(now, zone), zone, guirenFormula, guirenMode, tianpanMode, lon, place, nianming.takeIf { it.isNotBlank() }, xingnian.takeIf { it.isNotBlank() }),
        )
        DivinationModule.LIUYAO -> {
            // Only the manual method is checked: it needs exactly six values, each in 6..9, and
            // only then are they sent.
            val valid = castMethod != "manual" || (manualYaos.size == 6 && manualYaos.all { it in 6..9 })
            require(valid, { "手动起卦须完成六爻" })
            requestJson.encodeToJsonElement(
                LiuyaoRequest(question.trim(), eventTime(now, zone), zone, castMethod, manualYaos.takeIf { castMethod == "manual" }, questionType),
            )
        }
        DivinationModule.QIZHENG -> requestJson.encodeToJsonElement(QizhengRequest(birthTime(zone), zone, gender, lon, lat, place, yr))
    }.jsonObject
}

/**
 * Blank gives null; otherwise the text must parse, be finite and lie within [min, max], so "200"
 * as a longitude throws.
 */
private fun number(text: String, min: Double, max: Double): Double? {
    if (text.isBlank()) return null
    val value = text.toDoubleOrNull()?.takeIf { it.isFinite() && it in min..max }
    return requireNotNull(value, { "经纬度填写不正确" })
}

private fun year(text: String): Int? {
    if (text.isBlank()) return null
    // Blank gives null, and any year outside 1..9999 throws.
    val value = text.toIntOrNull()?.takeIf { it in 1..9999 }
    return requireNotNull(value) { "请填写有效年份" }
}

private fun CastFormState.birthTime(zone: String): String {
    require(birth.isNotBlank(), { "请填写出生日期和时间" })
    return normalizedTime(birth, zone)
}

/**
 * now() yields an offset string, so normalizedTime takes its offset path for it.
 */
private fun CastFormState.eventTime(now: () -> String, zone: String): String = normalizedTime(target.ifBlank { now() }, zone)

// Drops the offset so the wall-clock time is reinterpreted in the new location's zone.
private fun CastFormState.withLocationClock(text: String): String {
    // Text that is not an offset time, such as a blank or already local value, is returned
    // unchanged.
    val zoned = runCatching { OffsetDateTime.parse(text).toLocalDateTime().toString() }
    return zoned.getOrDefault(text)
}

/**
 * Zone, place and coordinates are replaced together so payload reads consistent values.
 */
fun CastFormState.withLocation(value: City): CastFormState = copy(
    timezone = value.timezone,
    birth = withLocationClock(birth),
    target = withLocationClock(target),
    city = value.name,
    location = value,
    longitude = value.longitude.toString(),
    latitude = value.latitude.toString(),
)
