/*
 * Shows a date-and-time row that opens a dialog for editing a DateTimeDraft, first on a month
 * calendar and then on hour and minute fields. The row keeps only the open flag. The dialog keeps
 * its own saveable draft of month, date, hour and minute, seeded from the incoming value, and
 * returns a DateTimeDraft through onDone only when Done is pressed with a date and a valid time.
 * The text overload uses the same path, reading the string through DateTimeDraft.from and writing
 * back through completedValue.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 月历中选中日期与翻页箭头的颜色。 */
val calendarAccent: Color = MXTheme.cinnabar

private val singletons = `ComposableSingletons$DateTimeSelectionKt`

/**
 * One row showing a date and time; tapping it opens a month calendar, then the hour and minute.
 * "此刻" fills the current wall-clock time of timezone. Nothing changes until "完成".
 */
@Composable
fun DateTimeSelectionRow(
    label: String,
    value: DateTimeDraft,
    timezone: String,
    showTimezone: Boolean = false,
    enabled: Boolean = true,
    tag: String = "datetime",
    caption: String? = null,
    onChange: (DateTimeDraft) -> Unit,
) {
    // Keyed by tag, so a row that is given a different tag starts closed.
    var open by rememberSaveable(tag) { mutableStateOf(false) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(enabled = enabled) { open = true }
                .testTag("$tag-datetime"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), style = MXFont.body(16), color = MXTheme.inkBlack)
            // Trimming drops the joining space when only one part is set, so a draft with a date
            // and no time shows just the date.
            Text(
                text = if (value.date.isBlank() && value.time.isBlank()) "选择日期与时间" else "${value.date} ${value.time}".trim(),
                style = MXFont.body(16),
                color = if (enabled) MXTheme.inkBlack else MXTheme.textSecondary,
            )
        }
        if (showTimezone) Text("时区 $timezone", style = MXFont.body(13), color = MXTheme.textSecondary)
        if (!caption.isNullOrBlank()) Text(caption, style = MXFont.body(13), color = MXTheme.textSecondary)
        HorizontalDivider(color = MXTheme.folioRule.copy(alpha = 0.35f))
    }
    // Unlike the city picker, the dialog is closed before onChange runs.
    if (open) {
        DateTimeDialog(value, timezone, tag, onDismiss = { open = false }) {
            open = false
            onChange(it)
        }
    }
}

/** The same row for callers that keep the value as text ("yyyy-MM-ddTHH:mm:ss" or blank). */
@Composable
fun DateTimeSelectionRow(
    label: String,
    value: String,
    timezone: String,
    showTimezone: Boolean = false,
    enabled: Boolean = true,
    tag: String = "datetime",
    caption: String? = null,
    onChange: (String) -> Unit,
) = DateTimeSelectionRow(label, DateTimeDraft.from(value), timezone, showTimezone, enabled, tag, caption) {
    // Whatever the dialog returns is turned back into text by completedValue, so this caller only
    // ever sees strings.
    onChange(it.completedValue)
}

@Composable
private fun DateTimeDialog(
    initial: DateTimeDraft,
    timezone: String,
    tag: String,
    onDismiss: () -> Unit,
    onDone: (DateTimeDraft) -> Unit,
) {
    // Null when the draft date is blank or unparsable; the month then falls back to the current
    // month on the device clock.
    val start = runCatching { LocalDate.parse(initial.date) }.getOrNull()
    // The month is stored as its ISO text so it can be saved, and is parsed back into a YearMonth
    // on every recomposition.
    var month by rememberSaveable { mutableStateOf((start?.let(YearMonth::from) ?: YearMonth.now()).toString()) }
    var date by rememberSaveable { mutableStateOf(initial.date) }
    // The dialog leaves composition when it closes, so these saved values are dropped and each
    // opening reseeds them from initial.
    var hour by rememberSaveable { mutableStateOf(initial.time.substringBefore(':', "")) }
    // For "09:30" the hour is "09" and the minute is "30"; with no colon both are empty and Done
    // stays disabled.
    var minute by rememberSaveable { mutableStateOf(initial.time.substringAfter(':', "")) }
    // The calendar shows first; picking a day moves on to the hour and minute.
    var timePage by rememberSaveable { mutableStateOf(false) }
    val shown = YearMonth.parse(month)
    // Null unless both fields parse and fall in range, so hour "7" with minute "5" gives "07:05"
    // and hour "24" gives null.
    val time = run {
        val h = hour.toIntOrNull()?.takeIf { it in 0..23 }
        val m = minute.toIntOrNull()?.takeIf { it in 0..59 }
        if (h != null && m != null) "%02d:%02d".format(h, m) else null
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(color = MXTheme.paperCream, modifier = Modifier.testTag("$tag-dialog")) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank or unknown timezone makes ZoneId.of throw, so "now" is read in the
                // system default zone instead. The month is moved to today and the dialog jumps to
                // the time page, but nothing is returned until Done.
                TextButton(
                    onClick = {
                        val now = LocalDateTime.now(runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault()))
                        date = now.toLocalDate().toString()
                        month = YearMonth.from(now).toString()
                        hour = "%02d".format(now.hour)
                        minute = "%02d".format(now.minute)
                        timePage = true
                    },
                    modifier = Modifier.testTag("$tag-now"),
                    content = singletons.nowButtonContent,
                )
                if (!timePage) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // YearMonth arithmetic carries across years, so stepping back from January
                        // shows December of the previous year.
                        IconButton({ month = shown.minusMonths(1).toString() }, content = singletons.previousMonthIcon)
                        Text(
                            shown.format(DateTimeFormatter.ofPattern("yyyy年M月")),
                            Modifier.weight(1f).testTag("$tag-month"),
                            style = MXFont.heading(17),
                            textAlign = TextAlign.Center,
                        )
                        IconButton({ month = shown.plusMonths(1).toString() }, content = singletons.nextMonthIcon)
                    }
                    Row {
                        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                            Text(it, Modifier.weight(1f), style = MXFont.body(13), color = MXTheme.textSecondary, textAlign = TextAlign.Center)
                        }
                    }
                    // Monday first; blank cells pad the first week.
                    val lead = shown.atDay(1).dayOfWeek.value - 1
                    // Padding cells are null and are rendered as empty, unclickable boxes.
                    val cells = List(lead) { null } + (1..shown.lengthOfMonth()).toList()
                    cells.chunked(7).forEach { week ->
                        Row {
                            week.forEach { day ->
                                val value = day?.let { shown.atDay(it).toString() }
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 40.dp)
                                        .then(if (value != null) Modifier.clickable { date = value; timePage = true }.testTag("$tag-day-$day") else Modifier),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (day != null) {
                                        Text(
                                            "$day",
                                            style = MXFont.body(15),
                                            color = if (value == date) calendarAccent else MXTheme.inkBlack,
                                        )
                                    }
                                }
                            }
                            // The last week can be short (two blank cells plus 31 days makes 33
                            // cells, leaving 5 in the last row), so filler boxes keep the columns
                            // lined up under the weekday headers.
                            repeat(7 - week.size) { Box(Modifier.weight(1f)) }
                        }
                    }
                } else {
                    Text(date, style = MXFont.heading(17), color = MXTheme.inkBlack)
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = hour,
                            onValueChange = { hour = it.filter(Char::isDigit).take(2) },
                            modifier = Modifier.width(88.dp).testTag("$tag-hour"),
                            singleLine = true,
                            label = { Text("时") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        Text(":", style = MXFont.heading(20))
                        OutlinedTextField(
                            value = minute,
                            onValueChange = { minute = it.filter(Char::isDigit).take(2) },
                            modifier = Modifier.width(88.dp).testTag("$tag-minute"),
                            singleLine = true,
                            label = { Text("分") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                    // Going back to the calendar keeps the chosen date, hour and minute.
                    TextButton({ timePage = false }, content = singletons.backToCalendarLabel)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel discards the draft without calling onDone, so the caller's value is
                    // left unchanged.
                    TextButton(onDismiss, content = singletons.cancelLabel)
                    // The click repeats the enabled check, and the draft it sends always carries
                    // the zero-padded "HH:mm" form of the time.
                    TextButton(
                        onClick = { if (date.isNotBlank() && time != null) onDone(DateTimeDraft(date, time)) },
                        enabled = date.isNotBlank() && time != null,
                        modifier = Modifier.testTag("$tag-done").size(width = 72.dp, height = 48.dp),
                        content = singletons.doneLabel,
                    )
                }
            }
        }
    }
}
