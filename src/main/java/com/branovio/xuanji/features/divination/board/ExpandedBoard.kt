/*
 * Shows a button that opens a full-window dialog presenting the archive board for the given module
 * and payload. The button sets an `expanded` flag, which puts the dialog in the composition.
 * Inside the dialog, an `enlarged` flag switches between a fit-to-width, vertically scrolling view
 * and a fixed-width view that scrolls both ways. Both views render the same `ArchiveBoard`; only
 * its container changes.
 */
package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.features.archive.ArchiveBoard

/** 按钮：默认「查看完整盘面」，标签为「放大盘面」时带图标；点击后在安全区全屏里展示盘面。 */
@Composable
fun ExpandedBoardButton(module: DivinationModule, payload: FlexValue, label: String = "查看完整盘面") {
    // Held with plain remember, so the open state is lost on configuration change and the dialog
    // closes.
    var expanded by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { expanded = true }, modifier = Modifier.heightIn(min = 48.dp)) {
        // Only an exact match with this label adds the icon; the default label and any other text
        // show text alone. The icon has no content description, so only the label is announced.
        if (label == "放大盘面") {
            Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(label)
    }
    if (expanded) {
        // Turning off the platform default width lets the surface fill the whole window. Back or
        // an outside tap clears `expanded`, the same as the collapse button.
        Dialog(onDismissRequest = { expanded = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize(), color = MXTheme.paperWhite) {
                // Saveable inside the dialog content, so the mode survives rotation while open. It
                // is discarded when the dialog leaves composition, so each reopening starts in
                // fit-to-screen mode.
                var enlarged by rememberSaveable { mutableStateOf(false) }
                Column(
                    Modifier.safeDrawingPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedButton(onClick = { expanded = false }) { Text("收起") }
                        // The button text names the mode the tap switches to, not the current one.
                        OutlinedButton(onClick = { enlarged = !enlarged }) {
                            Text(if (enlarged) "适合屏幕" else "放大查看")
                        }
                    }
                    // Switching modes swaps branches, so the scroll states of the branch that
                    // leaves are dropped and the board returns to the top. The weight gives the
                    // scroller only the height left below the button row, which keeps the row
                    // visible.
                    if (enlarged) {
                        // 放大时用固定宽度的容器，可双向滚动。
                        Box(
                            Modifier
                                .weight(1f)
                                .horizontalScroll(rememberScrollState())
                                .verticalScroll(rememberScrollState()),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The fixed 760dp width minus 2×20dp padding lays the board out at
                            // 720dp, wider than most phone screens, so horizontal scrolling
                            // reveals the rest.
                            Column(
                                Modifier
                                    .width(760.dp)
                                    .padding(20.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                ArchiveBoard(module, payload)
                            }
                        }
                    } else {
                        // The padding comes after verticalScroll, so it sits inside the scrolled
                        // content and scrolls away with the board.
                        Column(
                            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            ArchiveBoard(module, payload)
                        }
                    }
                }
            }
        }
    }
}
