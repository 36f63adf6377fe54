/*
 * Composable screen that loads the owner's birth profile through the view model, lets the user
 * edit birth date, time, gender and place, and saves all of it back. The draft fields and the
 * loaded flag are keyed on owner with rememberSaveable, so they survive recreation and reset when
 * the owner changes. A LaunchedEffect fetches the profile until loaded becomes true, and a retry
 * counter restarts it. Saving first checks that all five fields are filled, then sends them in a
 * coroutine.
 */
package com.branovio.xuanji.features.account

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.features.divination.CitySelectionRow
import com.branovio.xuanji.features.divination.DateTimeDraft
import com.branovio.xuanji.features.divination.DateTimeSelectionRow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

@Composable
fun AccountPersonalScreen(vm: BranoVioViewModel, owner: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // ui supplies busy, which disables every input, and lastError, which is shown in both the
    // failure and the edit views.
    val ui by vm.ui.collectAsStateWithLifecycle(); val scope = rememberCoroutineScope()
    var date by rememberSaveable(owner) { mutableStateOf("") }
    var time by rememberSaveable(owner) { mutableStateOf("") }
    var gender by rememberSaveable(owner) { mutableStateOf("") }
    var place by rememberSaveable(owner) { mutableStateOf("") }
    var tz by rememberSaveable(owner) { mutableStateOf("") }
    // Because loaded is saveable, a recreated screen skips the fetch, which would otherwise
    // overwrite edits the user has not saved.
    var loaded by rememberSaveable(owner) { mutableStateOf(false) }
    // retry is a key of the effect below, so incrementing it restarts the load.
    var loading by remember { mutableStateOf(false) }; var retry by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    // Reruns when owner or retry changes, but does nothing once the profile has loaded.
    LaunchedEffect(owner, retry) {
        if (!loaded) {
            loading = true; vm.clearError()
            val response = vm.birthProfile()
            // A missing or non-object "profile" becomes an empty object, so a successful reply
            // with no saved profile still marks the screen loaded with every field blank.
            val profile = response?.get("profile") as? JsonObject ?: JsonObject(emptyMap())
            // Fields are only taken over when the request returned a response
            if (response != null) {
                // take(5) keeps hours and minutes, so "08:30:00" becomes "08:30".
                date = profile.text("birth_date"); time = profile.text("birth_time").take(5); gender = profile.text("gender")
                place = profile.text("birth_place"); tz = profile.text("timezone"); loaded = true
            }
            // loading is cleared on both outcomes; after a null response loaded stays false and
            // the retry view appears.
            loading = false
        }
    }
    BackHandler(onBack = onBack)
    AccountPaperScene(modifier = modifier.testTag("account-personal-screen")) {
        LazyColumn(Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)) {
            item { AccountPageHeader("本人资料", "人", onBack) }; item { Spacer(Modifier.height(16.dp)) }
            // Three views: a loading line, an error with retry, or the editable form.
            if (loading) item { Text("正在从云端读取固定资料…", color = MXTheme.textSecondary, style = MXFont.body(16)) }
            else if (!loaded) item {
                Text(ui.lastError ?: "资料暂未载入，请重试。", color = MXTheme.cinnabar, style = MXFont.body(16))
                TextButton({ retry++ }) { Text("重新加载", style = MXFont.body(16)) }
            } else {
                // The picker falls back to "UTC" while tz is blank, but tz itself stays blank.
                // Every edit clears the local message.
                item { DateTimeSelectionRow("出生时间", DateTimeDraft(date, time), tz.ifBlank { "UTC" }, enabled = !ui.busy, onChange = { date = it.date; time = it.time; message = null }) }
                item { Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The stored values are "male" and "female"; the Chinese text is only the
                    // label.
                    listOf("male" to "男", "female" to "女").forEach { (value, label) ->
                        FilterChip(gender == value, { gender = value; message = null }, label = { Text(label, style = MXFont.body(16)) },
                            enabled = !ui.busy, modifier = Modifier.heightIn(min = 48.dp), colors = FilterChipDefaults.filterChipColors(selectedContainerColor = MXTheme.inkBlack, selectedLabelColor = MXTheme.paperCream))
                    }
                } }
                // Picking a city sets both place and timezone and leaves the date and time
                // untouched.
                item { CitySelectionRow("出生地点", place, enabled = !ui.busy, select = { place = it.name; tz = it.timezone; message = null }) }
                item { Text(if (tz.isBlank()) "选择地点后填写时区；原有资料不会被猜测替换。" else "时区：$tz · 更换地点不会改变已填的钟表时间", Modifier.padding(vertical = 16.dp), color = MXTheme.textSecondary, style = MXFont.body(14)) }
                item {
                    (ui.lastError ?: message)?.let { Text(it, color = if (ui.lastError != null) MXTheme.cinnabar else MXTheme.inkBlack, style = MXFont.body(14)) }
                    // Any blank field stops the save with a prompt. "资料已保存" is set only when the
                    // reply holds a "profile" object; on any other reply the message is left
                    // unchanged.
                    InkPrimaryButton("保存资料", ui.busy, modifier = Modifier.padding(top = 12.dp).testTag("save-personal-profile"), action = {
                        if (date.isBlank() || time.isBlank() || gender.isBlank() || place.isBlank() || tz.isBlank()) message = "请补全出生日期、时间、性别和地点。"
                        else scope.launch { if (vm.saveBirthProfile(buildJsonObject { put("birth_date", date); put("birth_time", time); put("gender", gender); put("birth_place", place); put("timezone", tz) })?.get("profile") is JsonObject) message = "资料已保存" }
                    })
                }
            }
        }
    }
}

// Primitive content of the field, or "" when missing, null or not a primitive
private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
