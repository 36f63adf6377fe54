/*
 * Renames and deletes archive entries through the shared repository, and draws a stored payload
 * with the result view for its divination module. saveRename and confirmDelete are the entry
 * points: each sets the shared mutationBusy flag, takes a session-operation ticket from the view
 * model, then launches a private suspend worker on the given scope. The worker calls the
 * repository and updates UI state only while that ticket is still current. On failure it reports
 * through the view model, and its finally block clears mutationBusy. Small helpers turn stored
 * fields into display labels and timestamps.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.core.state.SessionOperationGate
import com.branovio.xuanji.core.storage.ArchiveEntity
import com.branovio.xuanji.features.divination.board.BaziResultView
import com.branovio.xuanji.features.divination.board.LiurenResultView
import com.branovio.xuanji.features.divination.board.LiuyaoResultView
import com.branovio.xuanji.features.divination.board.QimenResultView
import com.branovio.xuanji.features.divination.board.QizhengResultView
import com.branovio.xuanji.features.divination.board.TaiyiResultView
import com.branovio.xuanji.features.divination.board.ZiweiChartData
import com.branovio.xuanji.features.divination.board.ZiweiResultView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ignores the tap while another rename or delete of this entry is still running.
fun saveRename(
	vm: BranoVioViewModel,
	scope: CoroutineScope,
	mutationBusy: MutableState<Boolean>,
	item: ArchiveEntity,
	title: MutableState<String>,
	renaming: MutableState<Boolean>,
	error: MutableState<String?>
) {
	if (mutationBusy.value) return
	// The flag is set before the launch, so a second tap in the same frame already hits the guard
	// above; the worker's finally block resets it.
	mutationBusy.value = true
	// The ticket is taken before the launch. If the session changes during the repository call,
	// isSessionOperationCurrent returns false and the old result is not written into the dialog
	// state.
	val operation = vm.captureSessionOperation()
	scope.launch {
		archiveDetailRename(item, vm, operation, title, renaming, error, mutationBusy)
	}
}

// Ignores the tap while another rename or delete of this entry is still running.
fun confirmDelete(
	vm: BranoVioViewModel,
	scope: CoroutineScope,
	mutationBusy: MutableState<Boolean>,
	item: ArchiveEntity,
	onDismiss: () -> Unit,
	error: MutableState<String?>,
	deleting: MutableState<Boolean>
) {
	if (mutationBusy.value) return
	mutationBusy.value = true
	val operation = vm.captureSessionOperation()
	scope.launch {
		archiveDetailDelete(item, vm, operation, onDismiss, error, deleting, mutationBusy)
	}
}

// Renames locally; the cloud gets the title on the next sync. The dialog closes on success.
private suspend fun archiveDetailRename(
	item: ArchiveEntity,
	vm: BranoVioViewModel,
	operation: SessionOperationGate.Ticket,
	title: MutableState<String>,
	renaming: MutableState<Boolean>,
	error: MutableState<String?>,
	mutationBusy: MutableState<Boolean>
) {
	try {
		AppGraph.repository.rename(item, title.value)
		if (vm.isSessionOperationCurrent(operation)) {
			error.value = null
			renaming.value = false
		}
	} catch (cancelled: CancellationException) {
		// Cancellation is rethrown so the scope can stop the coroutine, instead of the generic
		// handler below showing it as an error.
		throw cancelled
	} catch (failure: Exception) {
		// The view model gets the failure and ticket first; the friendly message is set only if
		// the ticket is still current.
		vm.handleProtectedError(failure, operation)
		if (vm.isSessionOperationCurrent(operation)) error.value = ApiException.friendly(failure)
	} finally {
		mutationBusy.value = false
	}
}

// Deletes (or tombstones an uploaded archive) and leaves the detail.
private suspend fun archiveDetailDelete(
	item: ArchiveEntity,
	vm: BranoVioViewModel,
	operation: SessionOperationGate.Ticket,
	onDismiss: () -> Unit,
	error: MutableState<String?>,
	deleting: MutableState<Boolean>,
	mutationBusy: MutableState<Boolean>
) {
	try {
		AppGraph.repository.delete(item)
		if (vm.isSessionOperationCurrent(operation)) {
			deleting.value = false
			onDismiss()
		}
	} catch (cancelled: CancellationException) {
		throw cancelled
	} catch (failure: Exception) {
		vm.handleProtectedError(failure, operation)
		if (vm.isSessionOperationCurrent(operation)) error.value = ApiException.friendly(failure)
	} finally {
		mutationBusy.value = false
	}
}

@Composable
fun ArchiveBoard(module: DivinationModule, payload: FlexValue) {
	when (module) {
		DivinationModule.ZIWEI -> {
			// When ZiweiChartData.from returns null, nothing is drawn for this module.
			ZiweiChartData.from(payload)?.let { ZiweiResultView(it) }
		}
		DivinationModule.BAZI -> BaziResultView(payload)
		DivinationModule.QIMEN -> QimenResultView(payload)
		DivinationModule.TAIYI -> TaiyiResultView(payload)
		DivinationModule.LIUREN -> LiurenResultView(payload)
		DivinationModule.LIUYAO -> LiuyaoResultView(payload)
		DivinationModule.QIZHENG -> QizhengResultView(payload)
	}
}

/**
 * Any state other than "synced" or "pending", including an unknown value, gets the local-only
 * label.
 */
private fun syncLabel(state: String) = when (state) {
	"synced" -> "已同步"
	"pending" -> "待同步"
	else -> "仅本地"
}

internal fun subjectLabel(item: ArchiveEntity) = when (item.subjectScope) {
	"primary_user" -> "命主：本人"
	"secondary_person" -> "命主：${item.subjectDisplayName ?: "关系人"}"
	else -> "未指定命主 · 仍可解读"
}

private fun formatTime(value: Long): String =
	SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(Date(value))
