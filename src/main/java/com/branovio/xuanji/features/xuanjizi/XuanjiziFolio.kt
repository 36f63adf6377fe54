/*
 * Builds the stateless pieces of a chat screen drawn as paper: a textured cream background, a
 * header, an input bar whose single round button either sends or stops, a welcome panel of
 * ready-made prompts, and a modal sheet of actions and toggles. Every value comes in as a
 * parameter and every user action goes out through a callback, so the caller owns the typed text,
 * the busy, streaming and sign-in flags, and whether the sheet is shown. The busy flag disables
 * navigation-style actions, and preferences and answer toggles also require signedIn. Test tags
 * give UI tests stable handles on each piece.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/**
 * Draws the cream fill, then the texture at 4.5% alpha, then the caller's content last, so content
 * sits above both layers. matchParentSize makes the image take the box's size instead of setting
 * it.
 */
@Composable
internal fun ChatPaper(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxSize().background(MXTheme.paperCream)) {
        Image(
            painterResource(R.drawable.qingyipapertexture),
            null,
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.045f,
        )
        // Runs in BoxScope, so callers can align children inside the paper.
        content()
    }
}

/**
 * The actions button is never disabled, while history and new conversation are both switched off
 * while busy.
 */
@Composable
internal fun ChatFolioHeader(busy: Boolean, openActions: () -> Unit, openHistory: () -> Unit, newConversation: () -> Unit) {
    // Large fonts or narrow screens put everything in a single row.
    val compactAccessibility = LocalDensity.current.fontScale > 1.20f || LocalConfiguration.current.screenWidthDp < 380
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .padding(horizontal = 12.dp)
            .testTag("chat-folio-header"),
    ) {
        // For example, fontScale 1.3 on a 411dp-wide screen takes this branch, and so does
        // fontScale 1.0 at 360dp. Only a fontScale of at most 1.20 with a width of 380dp or more
        // uses the layered layout below.
        if (compactAccessibility) {
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(openActions, Modifier.size(48.dp)) { Icon(Icons.Default.GridView, "对话操作", tint = MXTheme.inkBlack) }
                // weight(1f) gives the title only the width left after the 48dp button and the two
                // actions of at least 56dp each. The title shrinks before the actions are pushed
                // off screen.
                ChatTitle(Modifier.weight(1f))
                HeaderAction("历史记录", Icons.Default.History, !busy, "xuanjizi-history-button", openHistory)
                HeaderAction("新对话", Icons.Outlined.AddBox, !busy, "xuanjizi-new-button", newConversation)
            }
        } else {
            // In this layout the three parts are placed independently by Box alignment, not
            // measured side by side. The 6dp and 8dp offsets nudge them down inside the 96dp
            // minimum height.
            IconButton(openActions, Modifier.align(Alignment.CenterStart).offset(y = 6.dp).size(48.dp)) {
                Icon(Icons.Default.GridView, "对话操作", tint = MXTheme.inkBlack)
            }
            ChatTitle(Modifier.align(Alignment.Center).offset(y = 8.dp))
            // Top alignment lines up the two action columns, since each column stacks from its
            // top.
            Row(Modifier.align(Alignment.CenterEnd).offset(y = 8.dp), verticalAlignment = Alignment.Top) {
                HeaderAction("历史记录", Icons.Default.History, !busy, "xuanjizi-history-button", openHistory)
                HeaderAction("新对话", Icons.Outlined.AddBox, !busy, "xuanjizi-new-button", newConversation)
            }
        }
    }
}

/**
 * Shows the name followed by a seal: a 22dp square with a 1dp cinnabar border. Because
 * wrapContentSize comes after size, the 14sp glyph is centred inside that square.
 */
@Composable
private fun ChatTitle(modifier: Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        Text("玄机子", style = MXFont.title(23), color = MXTheme.inkBlack)
        Spacer(Modifier.width(8.dp))
        Text("玄", Modifier.size(22.dp).border(1.dp, MXTheme.cinnabar, RoundedCornerShape(2.dp)).wrapContentSize(), style = MXFont.body(14), color = MXTheme.cinnabar)
    }
}

/**
 * A disabled action both ignores clicks and greys its icon and label to inkLight. The 56 by 64dp
 * minimum keeps the touch target large even for short labels.
 */
@Composable
private fun HeaderAction(label: String, icon: ImageVector, enabled: Boolean, tag: String, action: () -> Unit) {
    val color = if (enabled) MXTheme.inkBlack else MXTheme.inkLight
    Column(
        Modifier
            .widthIn(min = 56.dp)
            .heightIn(min = 64.dp)
            .clickable(enabled = enabled, onClick = action)
            .testTag(tag)
            .padding(horizontal = 3.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Icon(icon, label, Modifier.size(23.dp), color)
        Spacer(Modifier.height(4.dp))
        Text(label, style = MXFont.body(14), color = color)
    }
}

/**
 * The caller owns the text through value and edit. The button is enabled while streaming even when
 * sendEnabled is false, so a running answer can always be stopped. sendOrStop receives no
 * argument, so the caller must check its own streaming state to choose between sending and
 * stopping.
 */
@Composable
internal fun ChatFolioComposer(
    value: String,
    edit: (String) -> Unit,
    enabled: Boolean,
    streaming: Boolean,
    sendEnabled: Boolean,
    openActions: () -> Unit,
    sendOrStop: () -> Unit,
    onFocus: (Boolean) -> Unit = {},
    modeLabel: String? = null,
) {
    Column(Modifier.fillMaxWidth().background(MXTheme.paperCream).testTag("chat-composer")) {
        // A null, empty or whitespace-only label skips this line entirely.
        if (!modeLabel.isNullOrBlank()) Text(modeLabel, Modifier.padding(start = 24.dp, top = 4.dp), style = MXFont.body(14), color = MXTheme.textSecondary)
        Surface(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            RoundedCornerShape(6.dp),
            MXTheme.paperWhite,
            border = BorderStroke(0.8.dp, MXTheme.folioRule),
        ) {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                IconButton(openActions, Modifier.size(48.dp)) {
                    Icon(Icons.Default.Add, "对话选项", tint = MXTheme.inkBlack)
                }
                // A thin 0.7dp by 26dp vertical rule separating the options button from the text
                // field.
                Box(Modifier.align(Alignment.CenterVertically).padding(horizontal = 5.dp).width(0.7.dp).height(26.dp).background(MXTheme.folioRule))
                // The field grows up to four lines and then scrolls. The row aligns children to
                // the bottom, so the buttons stay at the bottom as the field grows, while the
                // field itself overrides this with CenterVertically.
                BasicTextField(
                    value = value,
                    onValueChange = edit,
                    modifier = Modifier
                        .weight(1f)
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 8.dp, vertical = 8.dp)
                        .onFocusChanged { onFocus(it.isFocused) }
                        .testTag("xuanjizi-question-input"),
                    enabled = enabled,
                    textStyle = MXFont.body(16).copy(color = MXTheme.inkBlack, lineHeight = 25.sp),
                    maxLines = 4,
                    cursorBrush = SolidColor(MXTheme.cinnabar),
                    decorationBox = { inner -> Box { if (value.isEmpty()) Text("继续说说你的想法…", style = MXFont.body(16), color = MXTheme.textMuted); inner() } },
                )
                FilledIconButton(
                    onClick = sendOrStop,
                    modifier = Modifier.size(48.dp).testTag("chat-send-stop"),
                    enabled = streaming || sendEnabled,
                    shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(MXTheme.inkBlack, MXTheme.paperWhite, MXTheme.paperMuted, MXTheme.inkLight),
                ) {
                    Icon(
                        if (streaming) Icons.Default.Stop else Icons.AutoMirrored.Filled.Send,
                        if (streaming) "停止回答" else "发送",
                        Modifier.size(24.dp).graphicsLayer { rotationZ = if (streaming) 0f else -26f },
                    )
                }
            }
        }
    }
}

/**
 * Each card passes its prompt text unchanged to select. When enabled is false, all three cards are
 * disabled and the hint switches to the sign-in message.
 */
@Composable
internal fun ChatFolioWelcome(enabled: Boolean, select: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 22.dp).testTag("xuanjizi-welcome"), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text("从你关心的事说起", style = MXFont.title(26), color = MXTheme.inkBlack)
        Text("我是玄机子。可以与你一起梳理问题，也可以结合命盘，说明结构、依据和不确定性。", style = MXFont.body(16).copy(lineHeight = 25.sp), color = MXTheme.inkBlack)
        Text(if (enabled) "选择一个话题，或在下方输入问题。" else "登录后可继续对话，并保存命盘和解读。", style = MXFont.body(14), color = MXTheme.textSecondary)
        listOf("请帮我看事业发展与机遇", "分析择业方向与合适行业", "看看婚姻感情与相处建议").forEach { prompt ->
            Surface(
                onClick = { select(prompt) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = enabled,
                shape = RoundedCornerShape(6.dp),
                color = MXTheme.paperWhite,
                border = BorderStroke(0.6.dp, MXTheme.folioRule),
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(prompt, Modifier.weight(1f), style = MXFont.body(16), color = MXTheme.inkBlack)
                    Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), MXTheme.inkLight)
                }
            }
        }
    }
}

/**
 * close serves both as the sheet's dismiss request and as the done button, so the caller must hide
 * the sheet there. The other callbacks do not close the sheet. skipPartiallyExpanded makes the
 * sheet open fully. The wheel and archives actions need only !busy, while preferences and both
 * toggles need signedIn && !busy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatActionsSheet(
    signedIn: Boolean,
    busy: Boolean,
    quick: Boolean,
    plan: Boolean,
    openWheel: () -> Unit,
    openArchives: () -> Unit,
    openPreferences: () -> Unit,
    changeQuick: () -> Unit,
    changePlan: () -> Unit,
    close: () -> Unit,
) {
    ModalBottomSheet(close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MXTheme.paperCream) {
        // verticalScroll keeps every row reachable on short screens or with large fonts.
        // navigationBarsPadding keeps the done button clear of the system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .testTag("chat-actions-sheet"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("对话操作", style = MXFont.title(24), color = MXTheme.inkBlack)
            ActionRow("排盘", Icons.Default.GridView, "打开清仪环盘", !busy, openWheel)
            ActionRow("添加档案", Icons.Default.Inventory2, "打开排盘档案", !busy, openArchives)
            ActionRow("回应偏好", Icons.Default.Tune, "玄机子设置", signedIn && !busy, openPreferences)
            HorizontalDivider(color = MXTheme.folioRule)
            // The toggle callbacks receive no new value, so the caller flips its own quick and
            // plan flags. The checkbox only changes once those flags come back.
            OptionRow("快速回答", "关闭时使用标准回答。", quick, signedIn && !busy, changeQuick)
            OptionRow("本轮分步推演", "仅对下一次提问生效。", plan, signedIn && !busy, changePlan)
            if (!signedIn) Text("登录后可调整回答方式。", style = MXFont.body(14), color = MXTheme.textSecondary)
            TextButton(close, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("完成", style = MXFont.body(16)) }
        }
    }
}

/**
 * description is passed as the icon's content description, while title is the visible text. When
 * disabled, only the title greys; the icon stays inkBlack.
 */
@Composable
private fun ActionRow(title: String, icon: ImageVector, description: String, enabled: Boolean, action: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(enabled = enabled, onClick = action).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, description, Modifier.size(23.dp), MXTheme.inkBlack)
        Text(title, Modifier.weight(1f).padding(start = 14.dp), style = MXFont.body(16), color = if (enabled) MXTheme.inkBlack else MXTheme.inkLight)
        Icon(Icons.Default.ChevronRight, null, tint = MXTheme.inkLight)
    }
}

/**
 * The row itself is not clickable, only the checkbox is. The checkbox's proposed value is
 * discarded and toggle is called instead, so the box reflects selected only after the caller
 * updates it.
 */
@Composable
private fun OptionRow(title: String, note: String, selected: Boolean, enabled: Boolean, toggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 64.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MXFont.body(16))
            Text(note, style = MXFont.body(14), color = MXTheme.textSecondary)
        }
        Checkbox(selected, onCheckedChange = { toggle() }, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = MXTheme.inkBlack))
    }
}
