package com.branovio.xuanji.features.divination.board

import androidx.compose.ui.text.font.FontFamily

import com.branovio.xuanji.core.design.SongtiFamily

/** 命盘文字统一使用的宋体字族 */
val SongtiBoardFont: FontFamily = SongtiFamily
