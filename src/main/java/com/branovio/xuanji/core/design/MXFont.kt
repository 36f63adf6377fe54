package com.branovio.xuanji.core.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 玄玑 (XuanJi) 设计系统 — 字体层级
 * 每个角色定义字号、字重、行高
 */
object MXFont {

    /**
     * Label — 标签字族
     */
    fun labelFamily(): FontFamily = SongtiFamily

    /**
     * Display — 大标题
     */
    fun display(size: Int = 28) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.Bold,
        fontSize = size.sp,
        lineHeight = (size * 1.3).sp,
    )

    /**
     * Title — 区域标题
     */
    fun title(size: Int = 22) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = size.sp,
        lineHeight = (size * 1.3).sp,
    )

    /**
     * Heading — 段落标题、卡片标题
     */
    fun heading(size: Int = 17) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = size.sp,
        lineHeight = (size * 1.35).sp,
    )

    /**
     * Body — 正文、默认阅读字号
     */
    fun body(size: Int = 15) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.Normal,
        fontSize = size.sp,
        lineHeight = (size * 1.45).sp,
    )

    /**
     * Subhead — 副标题、提示
     */
    fun subhead(size: Int = 13) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.Light,
        fontSize = size.sp,
        lineHeight = (size * 1.4).sp,
    )

    /**
     * Caption — 注释、辅助信息
     */
    fun caption(size: Int = 11) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.Light,
        fontSize = size.sp,
        lineHeight = (size * 1.35).sp,
    )

    /**
     * Button Label
     */
    fun button(size: Int = 15) = TextStyle(
        fontFamily = SongtiFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = size.sp,
    )
}
