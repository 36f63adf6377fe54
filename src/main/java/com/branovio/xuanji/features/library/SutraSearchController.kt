/*
 * Runs debounced searches and publishes their progress as a StateFlow of SutraSearchState. Each
 * submit bumps a revision counter, cancels the previous job, and sets a loading state. It then
 * launches a job that waits 250 ms unless immediate and calls the search function. A result or
 * error is written only if its revision is still current, so only the newest request can change
 * the state. Only one job is tracked at a time, and cancel clears everything back to the default
 * state.
 */
package com.branovio.xuanji.features.library

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class SutraSearchController<T>(
    private val scope: CoroutineScope,
    private val search: suspend (String) -> List<T>
) {
    private val mutableState = MutableStateFlow(SutraSearchState<T>())
    val state: StateFlow<SutraSearchState<T>> = mutableState.asStateFlow()
    private var revision = 0L
    private var task: Job? = null

    fun submit(rawQuery: String, immediate: Boolean = false) {
        val query = rawQuery.trim()
        // A repeat of the current query is ignored unless immediate, e.g. "abc " after "abc" trims
        // to the same text; retry passes immediate to get past this.
        if (query == mutableState.value.query && !immediate) return
        val requestRevision = ++revision
        task?.cancel()
        task = null
        // An empty query leaves loading false and launches no job.
        mutableState.value = SutraSearchState(query = query, loading = query.isNotEmpty())
        if (query.isEmpty()) return
        task = scope.launch {
            if (!immediate) delay(250L)
            // Results of a superseded request are dropped.
            try {
                val results = search(query)
                if (requestRevision == revision) {
                    mutableState.value = SutraSearchState(query = query, results = results)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling a superseded job is never shown as an error.
                throw cancelled
            } catch (e: Exception) {
                if (requestRevision == revision) {
                    mutableState.value = SutraSearchState(query = query, error = "典籍索引暂时无法读取，请稍后重试。")
                }
            }
        }
    }

    /**
     * Runs the current query again at once, with no delay.
     */
    fun retry() = submit(mutableState.value.query, immediate = true)

    fun cancel() {
        // Bumping the revision keeps a search that is already finishing from writing over the
        // cleared state.
        revision += 1
        task?.cancel()
        task = null
        mutableState.value = SutraSearchState()
    }
}
