/*
 * Holds the cast screen's state in SavedStateHandle so it outlives process recreation, and runs
 * the cast request. The form is stored as a JSON string under "form" and mirrored in _form. The
 * other flags are flows read straight from saved state and written only through the setters.
 * submit calls app.cast on viewModelScope. On success it records the archive id and switches from
 * editing to showing the result, which the screen later clears with consumeResultReveal.
 */
package com.branovio.xuanji.features.divination

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

class CastViewModel(private val savedState: SavedStateHandle) : ViewModel() {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * A missing or undecodable saved form falls back to a default CastFormState instead of
     * failing.
     */
    private val _form = MutableStateFlow(
        savedState.get<String>("form")?.let { runCatching { json.decodeFromString(CastFormState.serializer(), it) }.getOrNull() } ?: CastFormState(),
    )
    val form = _form.asStateFlow()
    val manual: StateFlow<ArrayList<Int>> = savedState.getStateFlow("manual", arrayListOf())
    val advanced: StateFlow<Boolean> = savedState.getStateFlow("advanced", false)
    val editing: StateFlow<Boolean> = savedState.getStateFlow("editing", true)
    val section: StateFlow<String> = savedState.getStateFlow("section", "十二宫")
    val qizhengLayers: StateFlow<ArrayList<String>> = savedState.getStateFlow(
        "qizhengLayers", arrayListOf("古星", "星官线", "距星", "黄道", "宿度", "银河"),
    )
    val revealResult: StateFlow<Boolean> = savedState.getStateFlow("revealResult", false)
    private val _ui = MutableStateFlow(CastUiState())
    val ui = _ui.asStateFlow()
    val archiveId: StateFlow<String?> = savedState.getStateFlow("archiveId", null)
    /**
     * Returns 0 until saveScroll has stored a value.
     */
    val scrollOffset: Int
        get() = savedState.get<Int>("scroll") ?: 0

    fun updateForm(value: CastFormState) {
        // Both copies must change together: saved state feeds restoration, while _form feeds the
        // screen.
        savedState["form"] = json.encodeToString(CastFormState.serializer(), value); _form.value = value
    }
    fun updateManual(value: List<Int>) { savedState["manual"] = ArrayList(value) }
    fun setAdvanced(value: Boolean) { savedState["advanced"] = value }
    fun setEditing(value: Boolean) { savedState["editing"] = value }
    fun consumeResultReveal() { savedState["revealResult"] = false }
    fun setSection(value: String) { savedState["section"] = value }
    fun setQizhengLayers(value: Set<String>) { savedState["qizhengLayers"] = ArrayList(value) }
    fun saveScroll(value: Int) { savedState["scroll"] = value }

    fun submit(module: DivinationModule, input: JsonObject, subject: ArchiveSubject, app: BranoVioViewModel) {
        // A second submit is ignored while one is still in flight.
        if (_ui.value.loading) return
        _ui.value = CastUiState(loading = true); viewModelScope.launch {
            try {
                // A null location is sent as an empty string, otherwise as City JSON.
                app.cast(module, input, subject, _form.value.location?.let { json.encodeToString(City.serializer(), it) }.orEmpty())
                    .onSuccess { savedState["archiveId"] = it.localId; savedState["editing"] = false; savedState["revealResult"] = true; _ui.value = CastUiState() }
                    .onFailure { if (it is CancellationException) throw it; _ui.value = CastUiState(error = ApiException.friendly(it)) }
            } finally {
                // copy keeps any error set on failure and only clears loading.
                _ui.value = _ui.value.copy(loading = false)
            }
        }
    }
}
