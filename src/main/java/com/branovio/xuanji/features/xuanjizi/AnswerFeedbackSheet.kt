/*
 * Shows a modal bottom sheet that collects a rating, optional reasons and a review-consent flag
 * for one answer, then passes them to onSubmit. The selections are kept in saveable state keyed by
 * state.messageId, so they survive recreation and start fresh for a different message. While
 * state.submitting is true, every input, submit and cancel are disabled, and the sheet refuses to
 * hide. Once state.submitted is set, or when state.available is false, only a message and a close
 * button are shown.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/**
 * The sheet only reads state and never changes it. The caller must update submitting, submitted
 * and error in response to onSubmit for the sheet to move between its form, busy, error and
 * success views.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun AnswerFeedbackSheet(
    state: AnswerFeedbackState,
    onSubmit: (AnswerFeedbackRating, Set<AnswerFeedbackReason>, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The rating starts at NOT_HELPFUL, so the reason chips show on first open. Keying on
    // messageId resets all three selections when another message's feedback is opened.
    var rating by rememberSaveable(state.messageId) {
        mutableStateOf(AnswerFeedbackRating.NOT_HELPFUL)
    }
    // Reasons are held as enum names rather than enum values. They are turned back into
    // AnswerFeedbackReason values only when submitting.
    var reasonNames by rememberSaveable(state.messageId) {
        mutableStateOf(emptyList<String>())
    }
    var consentToReview by rememberSaveable(state.messageId) {
        mutableStateOf(false)
    }
    // rememberUpdatedState lets the confirmValueChange lambda, which the sheet state captures only
    // once, read the current submitting flag instead of the value from the first composition.
    val busy by rememberUpdatedState(state.submitting)
    // 提交进行中时拒绝隐藏抽屉。
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !busy },
    )

    // Dismiss requests, such as a scrim tap or back press, are ignored while busy, in the same way
    // the sheet state vetoes Hidden.
    ModalBottomSheet(
        onDismissRequest = { if (!busy) onDismiss() },
        sheetState = sheetState,
        containerColor = MXTheme.paperCream,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 28.dp)
                .testTag("answer-feedback-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("回答反馈与举报", style = MXFont.heading(22))

            // Success is checked before availability and before the form, and return@Column stops
            // the rest of the column from composing.
            if (state.submitted) {
                Text(
                    text = "反馈已提交，感谢你帮助我们改进。",
                    modifier = Modifier.testTag("answer-feedback-succeeded"),
                    style = MXFont.body(15),
                )
                // This close button is not gated on busy, unlike the cancel button at the end of
                // the form.
                TextButton(onClick = onDismiss) { Text("关闭") }
                return@Column
            }

            if (!state.available) {
                Text(
                    text = "这条回答暂时无法提交反馈。可到「账号 → 帮助与反馈」联系支持。",
                    style = MXFont.body(15),
                )
                TextButton(onClick = onDismiss) { Text("我知道了") }
                return@Column
            }

            Text(
                text = "请选择评价；遇到有害或不当内容，可勾选对应原因举报。",
                color = MXTheme.textSecondary,
                style = MXFont.body(14),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips act as a single choice. A click always sets rating to that option, so
                // clicking the chip that is already selected leaves it selected.
                AnswerFeedbackRating.entries.forEach { option ->
                    FilterChip(
                        selected = option == rating,
                        onClick = { rating = option },
                        label = { Text(option.label) },
                        enabled = !busy,
                    )
                }
            }

            // Reason chips appear only for NOT_HELPFUL. reasonNames is not cleared when the rating
            // changes, so earlier picks show again after switching back.
            if (rating == AnswerFeedbackRating.NOT_HELPFUL) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AnswerFeedbackReason.entries.forEach { option ->
                        val selected = option.name in reasonNames
                        FilterChip(
                            selected = selected,
                            onClick = {
                                reasonNames = if (option.name in reasonNames) {
                                    // Clicking a chip toggles it. For example, with one name
                                    // stored, clicking that chip gives an empty list, and clicking
                                    // another chip gives two names. A name is added only when it
                                    // is absent, so the list never holds duplicates.
                                    reasonNames - option.name
                                } else {
                                    reasonNames + option.name
                                }
                            },
                            label = { Text(option.label) },
                            enabled = !busy,
                        )
                    }
                }
            }

            HorizontalDivider(color = MXTheme.folioRule)
            Row(verticalAlignment = Alignment.Top) {
                // Consent is optional and defaults to false, and it can be submitted either way.
                Checkbox(
                    checked = consentToReview,
                    onCheckedChange = { consentToReview = it },
                    modifier = Modifier
                        .testTag("answer-feedback-review-consent")
                        .semantics { contentDescription = "允许人工复核这次问答及相关上下文" },
                    enabled = !busy,
                )
                Text(
                    text = "允许为核查此反馈，人工查看这次问答及相关上下文（可选）",
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 10.dp),
                    style = MXFont.body(13),
                )
            }
            Text(
                text = "不勾选也可以提交反馈。",
                color = MXTheme.textMuted,
                style = MXFont.caption(12),
            )

            // A non-null error is shown in red and also changes the submit label to the retry
            // text.
            state.error?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("answer-feedback-error"),
                    color = MXTheme.cinnabar,
                    style = MXFont.body(13),
                )
            }

            // The reason set is rebuilt by filtering the enum entries. It therefore follows
            // declaration order, not click order, and any stored name that matches no entry is
            // dropped.
            Button(
                onClick = {
                    onSubmit(
                        rating,
                        AnswerFeedbackReason.entries.filter { it.name in reasonNames }.toSet(),
                        consentToReview,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("answer-feedback-submit"),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = MXTheme.mineralInk),
            ) {
                Text(
                    when {
                        busy -> "正在提交…"
                        state.error != null -> "重试提交"
                        else -> "提交反馈"
                    },
                )
            }
            // Cancel is disabled while busy, so the user cannot leave mid-submit through this
            // button either.
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
        }
    }
}
