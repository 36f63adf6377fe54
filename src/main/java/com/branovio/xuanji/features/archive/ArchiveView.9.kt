package com.branovio.xuanji.features.archive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.state.BranoVioViewModel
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ignores the tap while another rename or delete of this entry is still running.
private fun onRenameClick(
	vm: BranoVioViewModel,
	scope: CoroutineScope,
	mutationBusy: MutableState<Boolean>,
	item: ArchiveEntity,
	title: MutableState<String>,
	renaming: MutableState<Boolean>,
	error: MutableState<String>
) {
	if (mutationBusy.value) return
	// The flag is set before the coroutine starts, so a second tap in the same frame is already
	// rejected; the flag is then handed to the rename coroutine.
	mutationBusy.value = true
	// Captured at tap time, before launching, rather than inside the coroutine.
	val operation = vm.captureSessionOperation()
	scope.launch {
		archiveDetailRename(item, vm, operation, title, renaming, error, mutationBusy)
	}
}

// Ignores the tap while another rename or delete of this entry is still running.
private fun onDeleteClick(
	vm: BranoVioViewModel,
	scope: CoroutineScope,
	mutationBusy: MutableState<Boolean>,
	item: ArchiveEntity,
	onDismiss: () -> Unit,
	error: MutableState<String>,
	deleting: MutableState<Boolean>
) {
	if (mutationBusy.value) return
	mutationBusy.value = true
	val operation = vm.captureSessionOperation()
	scope.launch {
		archiveDetailDelete(item, vm, operation, onDismiss, error, deleting, mutationBusy)
	}
}

@Composable
fun ArchiveBoard(module: DivinationModule, payload: FlexValue) {
	when (module) {
		DivinationModule.ZIWEI -> {
			// When the payload cannot be read as a Ziwei chart, nothing is drawn.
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
 * Any state other than "synced" or "pending", including unknown ones, shows as local-only.
 */
private fun syncLabel(state: String) = when (state) {
	"synced" -> "已同步"
	"pending" -> "待同步"
	else -> "仅本地"
}

/**
 * A secondary person without a display name falls back to a generic label.
 */
private fun subjectLabel(item: ArchiveEntity) = when (item.subjectScope) {
	"primary_user" -> "命主：本人"
	"secondary_person" -> "命主：${item.subjectDisplayName ?: "关系人"}"
	else -> "未指定命主 · 仍可解读"
}

/**
 * Value is epoch milliseconds, shown in the device time zone; 0 in UTC+8 gives "1970年01月01日
 * 08:00".
 */
private fun formatTime(value: Long): String =
	SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(Date(value))
