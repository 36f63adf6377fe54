package com.branovio.xuanji.features.divination.board

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label content of the button that closes the full board. */
internal val closeFullBoardLabel: @Composable RowScope.() -> Unit = { Text("关闭完整盘面") }
