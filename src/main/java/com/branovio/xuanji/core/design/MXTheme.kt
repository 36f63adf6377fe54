/*
 * Defines the fixed rice-paper and ink palette as one singleton: raw color scales come first, then
 * semantic names that point at those scales, then translucent variants computed from a base color,
 * and finally a nested set of five-element colors. Semantic values are plain references to the
 * base values, so changing a base such as inkBlack also changes textPrimary and primaryAction. The
 * pill shape takes its corner radius from MXRadius.pill in dp.
 */
package com.branovio.xuanji.core.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 玄玑 (XuanJi) 设计系统 — 色彩层级
 * 采用固定的米纸/水墨色系
 */
object MXTheme {

    // ─── 基础颜色（底层） ───

    // 水墨色阶
    val inkBlack    = Color(0xFF1F1F1F)
    val inkCharcoal = Color(0xFF3D3D3D)
    val inkHeavy   = Color(0xFF2A2A2A)
    val inkMedium   = Color(0xFF4A4A4A)
    val inkLight    = Color(0xFF6B6B6B)
    val inkPale     = Color(0xFF9A9A9A)
    val inkRice     = Color(0xFFF5F1E8)
    val inkRiceWarm = Color(0xFFEFE7D4)
    val inkMist     = Color(0xFFD6D0C4)

    // 印泥色阶
    val inkSeal     = Color(0xFFA63D2F)
    val inkJade     = Color(0xFF3E6B61)

    // 纸色阶
    val paperWhite  = Color(0xFFFAF8F3)
    /**
     * paperCream holds the same ARGB literal as inkRice, but it is a separate declaration, so
     * editing one leaves the other unchanged.
     */
    val paperCream  = Color(0xFFF5F1E8)
    val paperWarm   = Color(0xFFE8E0D0)
    val paperMuted  = Color(0xFFD5CFC0)
    val paperFiber  = Color(0xFFE5E0D4)

    // 朱砂色阶
    val cinnabar       = Color(0xFFA63D2F)
    val cinnabarLight  = Color(0xFFC4544A)

    // 石青色阶
    val stoneBlue      = Color(0xFF3E6B61)
    val stoneBlueLight = Color(0xFF5A8A7A)

    // 矿物质
    val mineralInk = Color(0xFF31565C)
    val mutedGold = Color(0xFF9B865E)

    // 折页分隔线
    val folioRule = Color(0x85B8AA8D)

    // 山水层 — 远近渐变
    val mountainFarBase  = Color(0xFFB4AFA5)
    val mountainMidBase  = Color(0xFF8C877D)
    val mountainNearBase = Color(0xFF645F58)

    // Chrome 三层
    val chromeInk      = Color(0xFF1E1E1E)
    val chromeInkLight = Color(0xFF252525)
    val chromeInkDeep  = Color(0xFF1A1A1A)

    // ─── 语义化颜色 — 界面通用 ───

    val textPrimary   = inkBlack        // 主标题、正文（深色）
    val textSecondary = inkMedium       // 次要文字（中色）
    val textMuted     = inkLight        // 辅助文字、注释（浅色）
    val textHint      = inkPale         // 提示文字、占位符（极淡）
    val subtitleGray  = Color(0xFF8A8378) // 副标题、设置灰
    val inkGrey       = inkLight        // 列表摘要
    val inkSubtle     = inkPale         // 列表注脚

    /**
     * surface aliases pageBackground, which aliases paperCream, so both follow any change to
     * paperCream.
     */
    val pageBackground  = paperCream    // 页面底色
    val surface         = pageBackground // 整页底色
    /**
     * A 999 dp radius is larger than half the height of ordinary controls; RoundedCornerShape
     * scales oversized corners down, which gives fully rounded ends.
     */
    val pill            = RoundedCornerShape(MXRadius.pill.dp) // 药丸形
    val primaryAction   = inkBlack       // 主操作按钮底色
    /**
     * positive and warning reference stoneBlue and cinnabar, not inkJade and inkSeal, even though
     * each pair shares the same value.
     */
    val positive        = stoneBlue      // 积极态
    val warning         = cinnabar       // 警告态

    // 朱砂半透明
    val cinnabarPale: Color
        get() = cinnabar.copy(alpha = 0.15f)

    /**
     * These getters build a new Color from the base on every read, so they follow the base color;
     * cinnabarGlow uses alpha 0.35 against cinnabarPale's 0.15.
     */
    val cinnabarGlow: Color
        get() = cinnabar.copy(alpha = 0.35f)

    // 石青半透明
    val stoneBluePale: Color
        get() = stoneBlue.copy(alpha = 0.15f)

    // 山水层 — 叠加遮罩
    val mountainFar: Color
        get() = mountainFarBase.copy(alpha = 0.25f)

    val mountainMid: Color
        get() = mountainMidBase.copy(alpha = 0.35f)

    /**
     * Overlay alpha rises from far 0.25 to mid 0.35 to near 0.50, so nearer mountain layers hide
     * more of what lies beneath them.
     */
    val mountainNear: Color
        get() = mountainNearBase.copy(alpha = 0.50f)

    // 晕染白
    val mistWhite: Color
        get() = Color.White.copy(alpha = 0.6f)

    // ─── 五行颜色 ───

    object FiveElement {
        val wood      = Color(0xFF2E7D32)
        val woodLight = Color(0xFF43A047)
        val fire      = Color(0xFFC62828)
        val fireLight = Color(0xFFE53935)
        val earth     = Color(0xFFC9A84C)
        val earthBrown = Color(0xFFB8953A)
        val metal     = Color(0xFF78909C)
        val metalLight = Color(0xFF90A4AE)
        val water     = Color(0xFF1565C0)
        val waterLight = Color(0xFF1976D2)
    }

}
