/*
 * Supplies fixed Compose content for a conversation-history view and its delete-confirmation
 * dialog as top-level lambdas passed into slot parameters: a close icon, an empty-list notice, and
 * dialog title, message and button labels, styled through MXFont and MXTheme.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

/**
 * The content description ("close conversation history") gives screen readers the icon's action,
 * since the icon itself shows no text.
 */
internal val historyCloseIcon: @Composable () -> Unit = {
                                        Icon(Icons.Default.Close, contentDescription = "关闭对话记录")
                                    }

internal val deleteCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * The LazyItemScope receiver means this fits only as a lazy list item body; 24dp vertical padding
 * spaces the empty notice.
 */
internal val historyEmptyText: @Composable LazyItemScope.() -> Unit = {
                                        Text(
                                            text = "还没有对话记录。开始一次对话后，会保存在这里。",
                                            modifier = Modifier.padding(vertical = 24.dp),
                                            color = MXTheme.textSecondary,
                                            style = MXFont.body(16),
                                        )
                                    }

internal val deleteDialogTitle: @Composable () -> Unit = {
                Text(
                    text = "删除这段对话？",
                    style = MXFont.title(22),
                )
            }

internal val deleteDialogMessage: @Composable () -> Unit = {
                Text(
                    text = "删除后无法恢复。关联的排盘档案仍会保留。",
                    style = MXFont.body(16),
                )
            }

/**
 * MXTheme.cinnabar sets the destructive confirm label apart from the cancel label, which uses the
 * default text color.
 */
internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
                    Text("删除对话", color = MXTheme.cinnabar)
                }
