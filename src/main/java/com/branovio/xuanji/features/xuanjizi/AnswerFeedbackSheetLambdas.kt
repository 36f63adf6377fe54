/*
 * Defines three Compose label lambdas for RowScope slots, each rendering one fixed Chinese word as
 * Text; as top-level vals, each is one shared instance.
 */
package com.branovio.xuanji.features.xuanjizi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val feedbackGotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }
internal val feedbackDoneLabel: @Composable RowScope.() -> Unit = { Text("完成") }
internal val feedbackCancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
