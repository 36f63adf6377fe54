/*
 * Shows a tappable row that opens a bottom-sheet location picker, and implements that picker. The
 * picker lets the user browse countries and drill down through regions, or search the whole
 * catalog. The drill-down path is two parallel lists of keys and labels. A LaunchedEffect reloads
 * one page of CityCatalog results whenever the current parent, query, page number or retry counter
 * changes. Choosing a city returns it through onSelect only if its timezone parses as a ZoneId;
 * otherwise, or when asked, a zone editor lists IANA zone IDs and returns a copy of the city with
 * the picked zone. Navigation and editor state use rememberSaveable and survive recreation, while
 * loaded data uses plain remember and is fetched again.
 */
package com.branovio.xuanji.features.divination

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Shows a label and the current value, and opens LocationPicker when tapped. The opened flag is
 * saveable, so an open sheet is shown again after recreation. A selection goes to select first,
 * and then the sheet closes.
 */
@Composable
internal fun CitySelectionRow(
    label: String,
    value: String,
    enabled: Boolean = true,
    identifier: String = "city-selector",
    select: (City) -> Unit,
) {
    var opened by rememberSaveable { mutableStateOf(false) }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(enabled = enabled) { opened = true }
                .testTag(identifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MXFont.body(16),
                color = MXTheme.inkBlack,
            )
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MXTheme.cinnabar,
            )
            Text(
                text = value.ifBlank { "选择地点" },
                modifier = Modifier
                    .padding(horizontal = 8.dp)
                    .widthIn(max = 185.dp),
                style = MXFont.body(16),
                color = MXTheme.inkBlack,
            )
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MXTheme.inkBlack,
            )
        }
        HorizontalDivider(color = MXTheme.folioRule.copy(alpha = 0.35f))
    }
    // The picker is composed only while opened is true, so its remembered state is dropped on
    // every close and starts fresh on the next open.
    if (opened) {
        LocationPicker(
            onDismiss = { opened = false },
            onSelect = {
                select(it)
                opened = false
            },
        )
    }
}

/**
 * Bottom sheet with two modes, browse/search and zone editing. Navigation state decides which list
 * is shown and what the catalog effect loads. Results leave only through onSelect, and closing
 * goes through onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun LocationPicker(
    onDismiss: () -> Unit,
    onSelect: (City) -> Unit,
) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val keyboardVisible = WindowInsets.isImeVisible
    // Country list is fetched once per composition and kept in memory, not saved, so it is
    // reloaded after recreation.
    var countries by remember { mutableStateOf<List<LocationCountry>>(emptyList()) }
    // ids and names act as a parallel stack: a country code, then city keys, with their display
    // labels. Every push and pop changes both together, so they stay the same length. Each change
    // assigns a new ArrayList so the state sees a new value.
    var ids by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var names by rememberSaveable { mutableStateOf(ArrayList<String>()) }
    var query by rememberSaveable { mutableStateOf("") }
    // Zero-based page index; the catalog offset is pageNumber times 100.
    var pageNumber by rememberSaveable { mutableIntStateOf(0) }
    // Current page results and whether another page exists; both are reset before every load.
    var rows by remember { mutableStateOf<List<City>>(emptyList()) }
    var more by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only used as an effect key: incrementing it reruns the load with unchanged parameters.
    var retry by remember { mutableIntStateOf(0) }
    // The city being zone-edited is kept as JSON so it can be saved, and decoded again only when
    // the string changes; null outside the editor.
    var selectedJson by rememberSaveable { mutableStateOf<String?>(null) }
    val selected = remember(selectedJson) { selectedJson?.let { Json.decodeFromString<City>(it) } }
    var editingZone by rememberSaveable { mutableStateOf(false) }

    // Clears focus and hides the keyboard so the zone list is not covered, then stores the city
    // and switches to editor mode. zoneSearch is left as it was here.
    fun editZone(city: City) {
        focus.clearFocus()
        keyboard?.hide()
        selectedJson = Json.encodeToString(city)
        editingZone = true
    }

    // A city whose stored zone ID cannot be resolved goes to the zone editor instead.
    fun choose(city: City) {
        // ZoneId.of throws for blank or unknown IDs, so runCatching turns those into false, and
        // such a city opens the editor instead of being returned.
        val valid = runCatching { ZoneId.of(city.timezone) }.isSuccess
        if (valid) onSelect(city) else editZone(city)
    }

    // Filter text for the zone editor, saved across recreation.
    var zoneSearch by rememberSaveable { mutableStateOf("") }

    // Steps back one level: zone editor, then search, then the drill-down path, then closes.
    fun back() {
        if (editingZone) {
            editingZone = false
            // Dropping the selection also hides the editor branch, which needs both flags.
            selectedJson = null
        } else if (query.isNotBlank()) {
            // Clearing the search keeps the drill-down path, so back returns to the level being
            // browsed.
            query = ""
            pageNumber = 0
        } else if (ids.isNotEmpty()) {
            // Pops one level and restarts at the first page of the new parent.
            ids = ArrayList(ids.dropLast(1))
            names = ArrayList(names.dropLast(1))
            pageNumber = 0
        } else {
            onDismiss()
        }
    }

    // Null at the top level, where the country list is shown instead of catalog rows.
    val parent = ids.lastOrNull()
    // Any key change cancels the running load and starts a new one. Fields are reset first, so
    // rows from the previous parent or query are never shown under the new one.
    LaunchedEffect(parent, query, pageNumber, retry) {
        loading = true
        error = null
        rows = emptyList()
        more = false
        try {
            // Debounce typing before querying the catalog.
            if (query.isNotBlank()) delay(250)
            // Countries are fetched only while the cached list is empty, so later loads skip this
            // call.
            if (countries.isEmpty()) countries = CityCatalog.countries(context)
            // At the top level with no query only countries are needed, so rows stay empty.
            if (parent != null || query.isNotBlank()) {
                // Offset example: pageNumber 3 requests results starting at 300.
                val page = CityCatalog.page(context, parent, query, pageNumber * 100)
                rows = page.locations
                more = page.hasMore
            }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            error = "离线地点资料未能读取，请重试。"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner never stays on after
            // a load ends.
            loading = false
        }
    }

    // Skipping the partial state opens the sheet fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MXTheme.paperCream,
    ) {
        // System back goes through back(), stepping out one level at a time.
        BackHandler(onBack = ::back)
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .imePadding()
                .padding(horizontal = 20.dp)
                .testTag("location-picker"),
        ) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = ::back) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                }
                Text(
                    if (editingZone) "校正时区" else "选择地点",
                    modifier = Modifier.weight(1f),
                    style = MXFont.title(24),
                    color = MXTheme.inkBlack,
                )
                // Cancel closes the sheet at once from any level.
                TextButton(onDismiss) { Text("取消") }
            }

            if (editingZone && selected != null) {
                Text(
                    selected.name + " · " + selected.timezone + if (selected.timezoneSource == "regional_default") "（地区默认）" else "",
                    style = MXFont.body(14),
                    color = MXTheme.textSecondary,
                )
                OutlinedTextField(
                    value = zoneSearch,
                    onValueChange = { zoneSearch = it },
                    modifier = Modifier.fillMaxWidth().testTag("timezone-search"),
                    singleLine = true,
                    textStyle = MXFont.body(16),
                    label = { Text("搜索 IANA 时区") },
                )
                // Case-insensitive substring match on the trimmed text; empty text matches every
                // zone ID. The sorted list is rebuilt only when the text changes.
                val zones = remember(zoneSearch) {
                    ZoneId.getAvailableZoneIds().filter { it.contains(zoneSearch.trim(), ignoreCase = true) }.sorted()
                }
                LazyColumn(Modifier.weight(1f)) {
                    items(zones, key = { it }) { zone ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .clickable { onSelect(selected.copy(timezone = zone, timezoneSource = "manual_override")) }
                                .padding(vertical = 12.dp),
                        ) {
                            Text(zone, style = MXFont.body(16), color = MXTheme.inkBlack)
                        }
                        HorizontalDivider(color = MXTheme.folioRule.copy(alpha = 0.35f))
                    }
                }
            } else {
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        query = it
                        pageNumber = 0
                    },
                    modifier = Modifier.fillMaxWidth().testTag("city-search"),
                    singleLine = true,
                    textStyle = MXFont.body(16),
                    label = { Text("搜索全球城市、区县或地区") },
                )
                // The path hint is hidden while the keyboard is up, to keep room for results.
                if (!keyboardVisible) {
                    Text(
                        if (query.isNotBlank()) {
                            "搜索全部国家和地区"
                        } else {
                            // Breadcrumb of the pushed labels, e.g. names A and B show as "A › B";
                            // an empty path shows the catalog label.
                            names.joinToString(" › ").ifBlank { "国家和地区 · 完整离线目录" }
                        },
                        Modifier.padding(vertical = 12.dp),
                        style = MXFont.body(14), color = MXTheme.textSecondary,
                    )
                }
                // An error outranks loading. The spacer takes the remaining height so the footer
                // stays at the bottom.
                if (error != null) {
                    Text(error!!, color = MXTheme.cinnabar, style = MXFont.body(16))
                    TextButton({ retry++ }) { Text("重试") }
                    Spacer(Modifier.weight(1f))
                } else if (loading) {
                    Box(Modifier.weight(1f).fillMaxWidth().testTag("city-loading"), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MXTheme.inkBlack)
                    }
                } else if (parent == null && query.isBlank()) {
                    LazyColumn(Modifier.weight(1f)) {
                        items(countries, key = { it.code }) { country ->
                            LocationListRow(
                                title = country.name,
                                subtitle = country.adminLabelLong,
                                onClick = {
                                    ids = ArrayList(ids + country.code)
                                    names = ArrayList(names + country.adminLabelLong)
                                    pageNumber = 0
                                },
                            )
                        }
                    }
                } else {
                    LazyColumn(Modifier.weight(1f)) {
                        // The empty message sits above the pager row, which is still shown.
                        if (rows.isEmpty()) {
                            item { Text("此处未找到匹配地点", Modifier.padding(12.dp), color = MXTheme.textSecondary) }
                        }
                        items(rows, key = { it.key }) { city ->
                            LocationListRow(
                                title = city.name,
                                subtitle = if (city.timezone.isBlank()) null else city.timezone,
                                onClick = { choose(city) },
                                chooseParent = if (city.hasChildren && query.isBlank()) {
                                    {
                                        ids = ArrayList(ids + city.key)
                                        names = ArrayList(names + city.name)
                                        query = ""
                                        pageNumber = 0
                                    }
                                } else null,
                                correctZone = if (query.isBlank()) {
                                    {
                                        zoneSearch = ""
                                        editZone(city)
                                    }
                                } else null,
                            )
                        }
                        item {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // Previous shows only past the first page; next shows only when
                                // the catalog reported more results.
                                if (pageNumber > 0) TextButton({ pageNumber-- }) { Text("上一页") }
                                if (more) TextButton({ pageNumber++ }) { Text("下一页") }
                            }
                        }
                    }
                }
                // Footer is hidden while the keyboard is visible, like the path hint.
                if (!keyboardVisible) {
                    Text(
                        "60 个国家和地区 · 与 Web 同源",
                        Modifier.padding(vertical = 12.dp), style = MXFont.body(14), color = MXTheme.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * The text column and the trailing arrow both call onClick. The correction and drill-in buttons
 * appear only when their lambdas are non-null, and a divider follows every row.
 */
@Composable
private fun LocationListRow(
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    chooseParent: (() -> Unit)? = null,
    correctZone: (() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 14.dp)) {
            Text(title, style = MXFont.body(16), color = MXTheme.inkBlack)
            if (subtitle != null) Text(subtitle, Modifier.padding(top = 4.dp), style = MXFont.body(14), color = MXTheme.textSecondary)
        }
        if (correctZone != null) TextButton(correctZone) { Text("校正") }
        if (chooseParent != null) TextButton(chooseParent) { Text("进入") }
        IconButton(onClick = onClick) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = "查看 $title",
                modifier = Modifier.size(18.dp),
                tint = MXTheme.inkBlack,
            )
        }
    }
    HorizontalDivider(color = MXTheme.folioRule.copy(alpha = 0.35f))
}
