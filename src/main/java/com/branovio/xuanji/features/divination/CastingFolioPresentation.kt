/*
 * Draws the paper-style casting screen: a textured backdrop, two static hero panels that preview
 * the four-pillar chart and the six-line coin casting, and the bottom action button that starts a
 * cast. The heroes share two private helpers, a heading with a seal and a caption between two
 * hairlines, and both rely on being called inside a Column. Only the bazi hero reads input: a date
 * and time draft that sets its caption. The action button picks its label and icon from the mode
 * flags and the method string, and shows a spinner while loading.
 */
package com.branovio.xuanji.features.divination

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Fades the backdrop once a result exists: depth 1 gives the full tint and a texture alpha of
 * 0.052, while 0.42 pulls the colour toward paperCream and drops the texture alpha to about 0.022.
 * The image has no content description, so accessibility services skip it.
 */
@Composable
internal fun CastingFolioPaper(hasResult: Boolean) {
    val depth = if (hasResult) 0.42f else 1f
    Box(Modifier.fillMaxSize().background(lerp(MXTheme.paperCream, Color(0xFFF1EAE2), depth))) {
        Image(
            painterResource(R.drawable.qingyipapertexture), null,
            Modifier.matchParentSize(), contentScale = ContentScale.Crop,
            alpha = depth * 0.052f,
        )
    }
}

/**
 * The four slips are fixed placeholders and never show real pillars; only the caption below
 * depends on the draft.
 */
@Composable
internal fun BaziFourPillarSlipsHero(draft: DateTimeDraft) {
    Column(
        Modifier.fillMaxWidth().testTag("bazi-four-pillar-slips-hero"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CastingFolioHeading("四柱八字", "命", "录生辰 · 定四柱")
        Row(
            Modifier.fillMaxWidth().clearAndSetSemantics {
                // clearAndSetSemantics hides the slips' individual texts from accessibility and
                // announces this single summary instead.
                contentDescription = "年柱、月柱、日柱为日主、时柱；排盘后显示实际四柱"
            },
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf("年", "月", "日", "时").forEachIndexed { index, glyph ->
                val isDayMaster = index == 2
                val ink = if (isDayMaster) MXTheme.paperWhite else MXTheme.inkBlack
                Column(
                    Modifier.weight(1f).heightIn(min = 116.dp)
                        .background((if (isDayMaster) MXTheme.inkJade else MXTheme.paperCream).copy(alpha = if (isDayMaster) 0.96f else 0.42f))
                        .border(0.7.dp, (if (isDayMaster) MXTheme.inkJade else MXTheme.mutedGold).copy(alpha = if (isDayMaster) 0.88f else 0.42f), RoundedCornerShape(2.dp))
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                ) {
                    Text("${glyph}柱", color = ink, style = MXFont.body(11).copy(fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp))
                    Box(Modifier.fillMaxWidth().height(0.6.dp).background((if (isDayMaster) MXTheme.inkJade else MXTheme.folioRule).copy(alpha = if (isDayMaster) 0.64f else MXTheme.folioRule.alpha * 0.64f)))
                    Text(glyph, color = ink, style = MXFont.heading(26).copy(fontWeight = FontWeight.Bold))
                    Text(
                        if (isDayMaster) "日主" else "待排",
                        color = if (isDayMaster) MXTheme.paperWhite else MXTheme.textMuted,
                        style = MXFont.body(10).copy(fontWeight = if (isDayMaster) FontWeight.SemiBold else FontWeight.Light, letterSpacing = 0.7.sp),
                    )
                }
            }
        }
        // LocalDate.parse accepts only ISO year-month-day text, so a blank or malformed draft date
        // throws, and runCatching turns that into null; the pattern drops zero padding, so a month
        // of 03 prints as 3.
        val formattedDate = runCatching {
            LocalDate.parse(draft.date).format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
        }.getOrNull()
        // The missing-date prompt wins even when a time is set, and a time is shown only with a
        // valid date.
        FolioCaptionRule(
            when {
                formattedDate == null -> "请选择出生日期与时间"
                draft.time.isBlank() -> "$formattedDate · 时间待选"
                else -> "$formattedDate · ${draft.time}"
            },
            11,
        )
    }
}

/**
 * A fixed illustration of the casting order; it takes no input and never reflects an actual
 * hexagram.
 */
@Composable
internal fun LiuyaoCoinLedgerHero() {
    Column(
        Modifier.fillMaxWidth().testTag("liuyao-coin-ledger-hero"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        CastingFolioHeading("六爻卜卦", "卦", "一掷一爻 · 自下而上")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The right label shares the 82dp width of the line-bar column below it.
            Text("三钱一掷", Modifier.width(119.dp).wrapContentWidth(Alignment.CenterHorizontally), color = MXTheme.textMuted, style = MXFont.body(10))
            Spacer(Modifier.weight(1f))
            Text("六掷成卦", Modifier.width(82.dp).wrapContentWidth(Alignment.CenterHorizontally), color = MXTheme.textMuted, style = MXFont.body(10))
        }
        Column(
            Modifier.fillMaxWidth().heightIn(min = 154.dp).clearAndSetSemantics {
                contentDescription = "三钱一掷，由初爻至上爻，六掷成卦。图中阴阳线仅表示起卦次序，实际卦象以排盘结果为准。"
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows run from the top line down, so index 0 is 上爻 and index 5 is 初爻, which is
            // highlighted in jade as the first line cast.
            listOf("上爻", "五爻", "四爻", "三爻", "二爻", "初爻").forEachIndexed { line, label ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = (154.dp / 6)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
                ) {
                    Text(
                        label,
                        Modifier.width(31.dp),
                        color = if (line == 5) MXTheme.inkJade else MXTheme.inkBlack,
                        style = MXFont.body(11).copy(fontWeight = if (line == 5) FontWeight.SemiBold else FontWeight.Normal),
                    )
                    Row(
                        Modifier.width(66.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        repeat(3) { coin ->
                            Image(
                                painterResource(R.drawable.liuyaocoin),
                                null,
                                Modifier.size(20.dp).rotate(((line * 3 + coin) * 18).toFloat()),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.width(18.dp).height(9.dp),
                        tint = MXTheme.textMuted.copy(alpha = 0.72f),
                    )
                    Row(
                        Modifier.width(82.dp).height(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The first bar always draws, and on its own its weight fills all 82dp as
                        // a solid line. Odd rows (五爻, 三爻, 初爻) add a second bar, which splits the
                        // width into two halves with a 10dp gap, giving a broken line.
                        Box(Modifier.weight(1f).height(3.2.dp).background(MXTheme.inkBlack.copy(alpha = 0.88f)))
                        if (line % 2 == 1) Box(Modifier.weight(1f).height(3.2.dp).background(MXTheme.inkBlack.copy(alpha = 0.88f)))
                    }
                    Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                        // Only 三爻 carries the moving-line mark; the empty 24dp box on other rows
                        // keeps the columns aligned.
                        if (line == 3) Text(
                            "动",
                            Modifier.border(0.7.dp, MXTheme.cinnabar.copy(alpha = 0.72f), CircleShape)
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            color = MXTheme.cinnabar,
                            style = MXFont.body(10),
                        )
                    }
                }
                // A faint rule follows every row, including the last one.
                Box(Modifier.fillMaxWidth().height(0.45.dp).background(MXTheme.folioRule.copy(alpha = MXTheme.folioRule.alpha * 0.62f)))
            }
        }
        FolioCaptionRule("起卦次序示意 · 实际卦象以排盘结果为准", 10)
    }
}

/**
 * Emits a Row and a Text as two siblings into the caller's layout, so the subtitle stacks under
 * the title only when the caller is a Column, as both heroes are.
 */
@Composable
private fun CastingFolioHeading(title: String, seal: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            modifier = Modifier.alignByBaseline(),
            color = MXTheme.inkBlack,
            style = MXFont.heading(34).copy(fontWeight = FontWeight.Bold, letterSpacing = 3.2.sp),
        )
        // The Box is what takes part in baseline alignment, so the seal sits on the title's text
        // baseline rather than being centred.
        Box(Modifier.alignByBaseline()) {
            FolioSeal(seal, 13)
        }
    }
    Text(
        subtitle,
        color = MXTheme.textSecondary,
        style = MXFont.body(15).copy(letterSpacing = 1.2.sp),
    )
}

/**
 * Both rules have weight 1 and so split the space left after the text equally, which keeps the
 * caption centred; the text is capped at 290dp and wraps beyond that.
 */
@Composable
private fun FolioCaptionRule(text: String, size: Int) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Box(Modifier.weight(1f).height(0.6.dp).background(MXTheme.folioRule))
        Text(text, Modifier.widthIn(max = 290.dp), color = MXTheme.textMuted, style = MXFont.body(size).copy(letterSpacing = 0.4.sp))
        Box(Modifier.weight(1f).height(0.6.dp).background(MXTheme.folioRule))
    }
}

/**
 * method only matters when liuyao is true; any value other than manual, yarrow or time, including
 * the default, falls back to the coin label.
 */
@Composable
internal fun CastingFolioAction(
    liuyao: Boolean,
    loading: Boolean,
    enabled: Boolean = true,
    method: String = "coin",
    onClick: () -> Unit,
) {
    val label = when {
        !liuyao -> "排八字"
        method == "manual" -> "按所录六爻排卦"
        method == "yarrow" -> "大衍筮卦"
        method == "time" -> "按时间起卦"
        else -> "掷钱起卦"
    }
    Box(
        Modifier.fillMaxWidth().background(MXTheme.paperCream.copy(alpha = 0.97f))
            .padding(horizontal = 16.dp, vertical = if (liuyao) 4.dp else 8.dp),
    ) {
        // Clicks are blocked while loading as well as when disabled, but the fill is dimmed to
        // 0.45 only by enabled, so a loading button keeps its full colour.
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().heightIn(min = if (liuyao) 58.dp else 70.dp).testTag("cast-chart"),
            enabled = enabled && !loading,
            shape = RoundedCornerShape(2.dp),
            color = MXTheme.inkJade.copy(alpha = if (enabled) 1f else 0.45f),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Branch order matters: the spinner replaces any icon while loading, the coin
                // image appears only for liuyao in coin mode, and every other case draws a
                // cinnabar seal.
                when {
                    loading -> CircularProgressIndicator(Modifier.size(22.dp), color = MXTheme.paperWhite, strokeWidth = 2.dp)
                    liuyao && method == "coin" -> Image(
                        painterResource(R.drawable.liuyaocoin),
                        contentDescription = null,
                        modifier = Modifier.size(27.dp),
                    )
                    else -> Box(contentAlignment = Alignment.Center) {
                        Text(
                            if (liuyao) "卦" else "命",
                            Modifier.background(MXTheme.paperCream.copy(alpha = 0.58f))
                                .border(1.1.dp, MXTheme.cinnabar).padding(5.85.dp, 2.25.dp),
                            color = MXTheme.cinnabar,
                            style = MXFont.body(9).copy(fontWeight = FontWeight.Bold),
                        )
                        // matchParentSize sizes this overlay to the seal text's box, and the 2.2dp
                        // inset draws a second, thinner border inside the outer one.
                        Box(Modifier.matchParentSize().padding(2.2.dp).border(0.55.dp, MXTheme.cinnabar.copy(alpha = 0.74f)))
                    }
                }
                // While loading, the label ignores method and shows one of two fixed progress
                // texts.
                Text(
                    if (loading) (if (liuyao) "正在起卦" else "正在排八字") else label,
                    color = MXTheme.paperWhite,
                    style = MXFont.heading(20).copy(letterSpacing = 2.6.sp),
                )
            }
        }
    }
}
