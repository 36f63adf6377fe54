/*
 * Connects one divination module's screen to CastViewModel and the shared BranoVioViewModel. The
 * form, UI state, manual input and saved archive id are collected from CastViewModel. The chart
 * shown is the archive in vm.archives with that id, parsed from its resultJson. A submit first
 * checks the form by building the payload and subject, then opens a consent dialog, and only
 * accepting that dialog calls castViewModel.submit.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.branovio.xuanji.core.model.ArchiveSubject
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.state.BranoVioViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

private val singletons = `ComposableSingletons$ModuleFormViewKt`

/**
 * One module's screen: its form, a consent dialog before each cast, and the saved chart fed back
 * as the result. The result is the archive CastViewModel.submit saved (archiveId), read from the
 * current owner's archives, so a chart of another account never shows.
 */
@Composable
fun ModuleFormView(
    module: DivinationModule,
    vm: BranoVioViewModel,
    onBack: () -> Unit,
    castViewModel: CastViewModel,
) {
    val form by castViewModel.form.collectAsState()
    val ui by castViewModel.ui.collectAsState()
    val manual by castViewModel.manual.collectAsState()
    val archiveId by castViewModel.archiveId.collectAsState()
    val archives by vm.archives.collectAsState()
    // With no matching localId, for example before any cast, archive is null and so is result,
    // which makes each screen show its form.
    val archive = archives.firstOrNull { it.localId == archiveId }
    // Keyed on the JSON text, so parsing reruns only when that text changes. Text that fails to
    // parse or is not a JSON object yields null instead of throwing.
    val result: JsonObject? = remember(archive?.resultJson) {
        archive?.resultJson?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
    }
    var confirming by rememberSaveable { mutableStateOf(false) }
    // A form mistake (missing time, bad coordinates) is shown like a failed cast, without asking.
    var formError by remember { mutableStateOf<String?>(null) }

    // id falls back to the trimmed name when subjectId is blank, and becomes null when both are
    // blank. For example, subjectId "" and name " 张三 " give both id and displayName "张三". type is
    // dropped for the "unattributed" scope.
    fun subject() = ArchiveSubject(
        scope = form.subjectScope,
        id = form.subjectId.ifBlank { form.subjectName.trim() }.ifBlank { null },
        displayName = form.subjectName.trim().ifBlank { null },
        type = form.subjectType.takeIf { form.subjectScope != "unattributed" },
    )

    // Any edit clears formError, so a stale validation message goes away as soon as the user
    // changes something.
    val update: (CastFormState) -> Unit = { formError = null; castViewModel.updateForm(it) }
    // Builds the payload and subject only as a dry run and throws the results away. Any
    // exception's message, or a fixed fallback when it has none, becomes formError, and the dialog
    // opens only when nothing threw.
    val onSubmit: () -> Unit = {
        formError = runCatching { form.payload(module, manual); subject() }.exceptionOrNull()?.let { it.message ?: "请检查填写内容" }
        if (formError == null) confirming = true
    }
    // Does nothing while no archive is found. Otherwise the archive is attached to vm before the
    // screen is left.
    val onAsk: () -> Unit = {
        archive?.let {
            vm.attachArchive(it)
            onBack()
        }
    }
    val error = formError ?: ui.error
    val loading = ui.loading

    // Only LIUYAO also receives the manual input and its updater, and only ZIWEI receives
    // archiveId.
    when (module) {
        DivinationModule.BAZI -> BaziFormScreen(form, update, result, loading, error, onBack, onSubmit, onAsk, castViewModel)
        DivinationModule.ZIWEI -> ZiweiFormScreen(form, update, result, archiveId, loading, error, onBack, onSubmit, onAsk, castViewModel)
        DivinationModule.QIMEN -> QimenFormScreen(form, update, result, loading, error, onBack, onSubmit, onAsk, castViewModel)
        DivinationModule.TAIYI -> TaiyiFormScreen(form, update, result, loading, error, onBack, onSubmit, onAsk, castViewModel)
        DivinationModule.LIUREN -> LiurenFormScreen(form, update, result, loading, error, onBack, onSubmit, onAsk, castViewModel)
        DivinationModule.LIUYAO -> LiuyaoFormScreen(
            form, manual, update, castViewModel::updateManual, result, loading, error, onBack, onSubmit, onAsk, castViewModel,
        )
        DivinationModule.QIZHENG -> QizhengFormScreen(form, update, result, loading, error, onBack, onSubmit, onAsk, castViewModel)
    }

    // On accept, the dialog closes first and then the payload and subject are rebuilt from the
    // current form. A failure at this point also lands in formError instead of submitting.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirming = false
                        runCatching { form.payload(module, manual) to subject() }
                            .onSuccess { (input, subject) -> castViewModel.submit(module, input, subject, vm) }
                            .onFailure { formError = it.message ?: "请检查填写内容" }
                    },
                    modifier = Modifier.testTag("cast-consent-accept"),
                    content = singletons.agreeAndCastLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }, content = singletons.reviewLabel)
            },
            title = singletons.confirmTitle,
            text = singletons.confirmText,
        )
    }
}
