/*
 * Saves a secondary person as a profile subject and binds it to an archive item. Each step that
 * touches UI state is checked against the session operation ticket, and `busy` is reset on every
 * exit.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.ProfileSubject
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import com.branovio.xuanji.core.storage.ArchiveEntity
import java.util.concurrent.CancellationException

private suspend fun saveAndBindSecondaryPerson(
    item: ArchiveEntity,
    draftId: String,
    appState: BranoVioViewModel,
    operation: SessionOperationGate.Ticket,
    onDismiss: () -> Unit,
    draftName: MutableState<String>,
    draftType: MutableState<String>,
    subjects: MutableState<List<ProfileSubject>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The draft id is reused, so saving again replaces the same subject; the name is trimmed.
        val subject = ProfileSubject(id = draftId, displayName = draftName.value.trim(), type = draftType.value)
        val saved = AppGraph.repository.saveProfileSubject(item.ownerKey, subject)
        // If the ticket went stale, the function returns without updating the list, binding or
        // dismissing, but `finally` still clears `busy`.
        if (!appState.isSessionOperationCurrent(operation)) return
        // Any entry with the saved id is removed before the saved one is appended, so ids stay
        // unique.
        subjects.value = subjects.value.filterNot { it.id == saved.id } + saved
        AppGraph.repository.bindSubject(
            item,
            ArchiveSubject("secondary_person", saved.id, saved.displayName, saved.type),
        )
        if (appState.isSessionOperationCurrent(operation)) onDismiss()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        // The error is passed on even when the ticket is stale; only the visible message depends
        // on it being current.
        appState.handleProtectedError(exception, operation)
        if (appState.isSessionOperationCurrent(operation)) error.value = ApiException.friendly(exception)
    } finally {
        busy.value = false
    }
}
