/*
 * Holds the portrait state for one owner and reloads it for the current session. bind resets the
 * state and keeps the session only when its second element equals the owner. refresh then starts
 * one coroutine stamped with a generation serial. Progress snapshots, the final result, errors and
 * the closing loading reset all apply only while that serial and session are still current.
 * Snapshots merge with earlier data, so families that failed or are still pending keep their old
 * values.
 */
package com.branovio.xuanji.features.archive

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/** Holds the portrait of the bound owner and reloads it for the current session. */
class PortraitViewModel(
    private val sessionProvider: () -> Pair<String, String>? = { AppGraph.tokenStore.session() },
    private val progressiveLoad: suspend (
        owner: String,
        token: String,
        progress: suspend (PortraitData) -> Unit,
    ) -> PortraitData = { owner, token, progress ->
        withContext(Dispatchers.IO) { loadPortrait(PortraitRepository(AppGraph.branoVioApi), token, owner, progress) }
    },
    private val load: (suspend (owner: String, token: String) -> PortraitData)? = null,
) : ViewModel() {
    // Session captured by bind; null when the provider has none or it belongs to another owner,
    // which makes refresh a no-op.
    private var session: Pair<String, String>? = null
    private var request: Job? = null
    // Raised by every bind and every started refresh; a coroutine whose serial no longer matches
    // has all its updates dropped.
    private var generation: Int = 0
    private val mutable = MutableStateFlow(PortraitState())
    val state: StateFlow<PortraitState> = mutable.asStateFlow()

    fun bind(owner: String) {
        val captured = sessionProvider()?.takeIf { it.second == owner }
        // Binding the same owner with an unchanged session does nothing, so an in-flight load is
        // not cancelled.
        if (mutable.value.owner == owner && session == captured) return
        generation += 1
        request?.cancel()
        session = captured
        mutable.value = PortraitState(owner = owner)
        if (captured != null) refresh()
    }

    fun refresh() {
        val captured = session ?: return
        // Skips when the session changed since bind or a load is running, so a second refresh
        // during loading starts nothing.
        if (sessionProvider() != captured || mutable.value.loading) return
        generation += 1
        val serial = generation
        mutable.updateAndGet { it.copy(loading = true, error = null) }
        request = viewModelScope.launch {
        try {
            // Arguments go owner first, then token, so the pair holds token first and owner
            // second; a non-null result from load skips progressive loading.
            val cached = load?.invoke(captured.second, captured.first)
            val data = cached ?: progressiveLoad(captured.second, captured.first) { progress ->
                withContext(Dispatchers.Main.immediate) { accept(serial, captured, progress) }
            }
            accept(serial, captured, data)
        } catch (cancelled: CancellationException) {
            // Rethrown so that cancellation ends the coroutine instead of being shown as an error.
            throw cancelled
        } catch (error: Exception) {
            // Unauthorized wipes the data and flags the session as expired; other errors keep the
            // last data.
            if (isCurrent(serial, captured)) {
                mutable.updateAndGet {
                    it.copy(
                        error = ApiException.friendly(error),
                        authenticationExpired = error is ApiException.Unauthorized,
                        data = if (error is ApiException.Unauthorized) PortraitData() else it.data,
                    )
                }
            }
        } finally {
            // Gated so that a stale job cannot clear the loading flag or pending set of its
            // replacement.
            if (isCurrent(serial, captured)) {
                mutable.updateAndGet { it.copy(loading = false, data = it.data.copy(pending = emptySet())) }
            }
        }
        }
    }

    private fun isCurrent(serial: Int, captured: Pair<String, String>): Boolean =
        generation == serial && sessionProvider() == captured

    private fun accept(serial: Int, captured: Pair<String, String>, data: PortraitData) {
        if (!isCurrent(serial, captured)) return
        mutable.updateAndGet { current ->
            // Old charts survive only for failed or pending families of the same (or unknown) birth.
            val preservedCharts = current.data.charts.filter { (key, _) ->
                (data.notices.containsKey(key) || data.pending.contains(key)) &&
                    (data.birth.isEmpty() || PortraitModel.sameBirth(current.data.birth, data.birth))
            }
            // The old radar is kept only when psychology failed or is pending and every new
            // dimension list is empty; one non-empty list means the new radar is used.
            val preserveRadar = (data.notices.containsKey("psychology") || data.pending.contains("psychology")) && data.dimensions.values.all { it.isEmpty() }
            val preserveItems = data.pending.contains("evidence") || data.notices.containsKey("evidence")
            val preserveAssessments = data.pending.contains("assessments") || data.notices.containsKey("assessments")
            // Preserved charts are joined with the new ones. generatedAt follows the radar choice,
            // so the timestamp matches the dimensions shown.
            current.copy(data = data.copy(
                charts = preservedCharts + data.charts,
                dimensions = if (preserveRadar) current.data.dimensions else data.dimensions,
                items = if (preserveItems) current.data.items else data.items,
                assessments = if (preserveAssessments) current.data.assessments else data.assessments,
                generatedAt = if (preserveRadar) current.data.generatedAt else data.generatedAt,
            ))
        }
    }
}
