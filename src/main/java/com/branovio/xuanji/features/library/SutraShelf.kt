/*
 * Draws a framed shelf of category bundles that scrolls sideways, and reports taps through
 * onSelect while the caller keeps the scroll state and the selection. A dark backing goes behind
 * the frame's opening, the frame image draws over it, and a clipped LazyRow of bundles is laid
 * into the opening. At normal text size a second copy of the frame is drawn only inside narrow
 * divider strips, so the dividers sit over the bundles. Every programmatic move (the arrow
 * buttons, the two accessibility actions and a bundle tap) goes through reveal, which clamps the
 * target start index and either jumps or animates. While the row scrolls, the dividers fade, lift
 * and compress; with reduceMotion they stay at rest.
 */
package com.branovio.xuanji.features.library

import android.animation.ValueAnimator
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 书架是可导航分类轨道；读者可点开书格也可拖曳、点左右箭头或用辅助技术移动。 */
@Composable
fun SutraShelf(
    categories: List<String>,
    selected: String,
    counts: Map<String, Int>,
    state: LazyListState,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = !ValueAnimator.areAnimatorsEnabled(),
) {
    // With no categories nothing is composed at all, not even the frame or the arrows.
    if (categories.isEmpty()) return
    val scope = rememberCoroutineScope()
    // At a font scale of 1.4 or more the large-text layout is used: two slots per page, horizontal
    // titles and no divider overlay.
    val largeText = LocalDensity.current.fontScale >= 1.4f
    // 大字号时每页只显示两格。
    val visibleSlots = if (largeText) 2 else 4
    // This is the last start index that still fills the opening. For example, 10 categories with 4
    // slots give 6, and 3 categories with 4 slots clamp to 0, so every reveal then lands on index
    // 0.
    val maxStart = (categories.size - visibleSlots).coerceAtLeast(0)
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame. Keying
    // remember on state rebuilds it if the caller passes a different list state.
    val canGoBack by remember(state) { derivedStateOf { state.canScrollBackward } }
    val canGoForward by remember(state) { derivedStateOf { state.canScrollForward } }
    // With reduceMotion this stays false, so the three divider animations never leave their rest
    // values.
    val dividerMoving = state.isScrollInProgress && !reduceMotion
    // snap applies any target change at once, so the rest values are reached without intermediate
    // frames.
    val dividerSpring: AnimationSpec<Float> = if (reduceMotion) {
        snap()
    } else {
        spring(dampingRatio = 0.72f, stiffness = 1_500f)
    }
    val dividerAlpha by animateFloatAsState(
        targetValue = if (dividerMoving) 0.35f else 1f,
        animationSpec = dividerSpring,
        label = "shelf-divider-alpha",
    )
    // The lift is a count of dp. It is converted to pixels inside graphicsLayer, so -6 moves the
    // dividers 6dp up.
    val dividerLift by animateFloatAsState(
        targetValue = if (dividerMoving) -6f else 0f,
        animationSpec = dividerSpring,
        label = "shelf-divider-offset",
    )
    // Because the pivot is the top edge, a scaleY of 0.86 shortens the strips from the bottom
    // upward.
    val dividerCompression by animateFloatAsState(
        targetValue = if (dividerMoving) 0.86f else 1f,
        animationSpec = dividerSpring,
        label = "shelf-divider-scale",
    )

    // The panel height is fixed. The frame is then fitted inside it by aspect ratio and centered.
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(229.dp)
            .testTag("sutra-shelf-panel"),
    ) {
        // The frame takes the full width unless that would exceed the height. For example, with a
        // ratio of 2 in a 400×229 box: min(400, 458) gives 400 wide and 200 high, so frameY is
        // 14.5.
        val frameWidth = minOf(maxWidth, maxHeight * SutraShelfGeometry.aspectRatio)
        val frameHeight = frameWidth / SutraShelfGeometry.aspectRatio
        val frameX = (maxWidth - frameWidth) / 2
        val frameY = (maxHeight - frameHeight) / 2
        // The aperture fractions scale with the fitted frame, so the opening keeps its place on
        // the artwork at any panel width.
        val openingWidth = frameWidth * SutraShelfGeometry.apertureWidth
        val openingHeight = frameHeight * SutraShelfGeometry.apertureHeight
        val frameModifier = Modifier
            .offset(x = frameX, y = frameY)
            .size(frameWidth, frameHeight)
        // 在框架开口后面先铺一层深色底。
        Box(
            Modifier
                .offset(
                    x = frameX + frameWidth * SutraShelfGeometry.backingX,
                    y = frameY + frameHeight * SutraShelfGeometry.apertureY,
                )
                .size(frameWidth * SutraShelfGeometry.backingWidth, openingHeight)
                .background(Color(0xFF211A13)),
        )
        // The frame is drawn after the backing so the backing shows through the opening, and
        // before the row so the bundles cover it.
        Image(
            painter = painterResource(R.drawable.sutrashelfframev1),
            contentDescription = null,
            modifier = frameModifier,
            contentScale = ContentScale.FillBounds,
        )
        // The row is clipped to the opening so bundles scrolled partly out of view do not paint
        // over the frame.
        val shelfModifier = Modifier
            .offset(
                x = frameX + frameWidth * SutraShelfGeometry.apertureX,
                y = frameY + frameHeight * SutraShelfGeometry.apertureY,
            )
            .size(openingWidth, openingHeight)
            .clipToBounds()
            .testTag("sutra-category-shelf")
            .semantics {
                // Accessibility services read this as moving or still, based on whether the list
                // is scrolling at that moment.
                stateDescription = if (state.isScrollInProgress) "移动中" else "静止"
                customActions = listOf(
                    CustomAccessibilityAction("向前浏览分类") {
                        // The action is offered whenever the row is not exactly at its start,
                        // including a part-scrolled first item. The target can go negative and
                        // reveal clamps it. For example, first index 1 with 4 slots gives -3,
                        // which becomes 0.
                        val current = state.firstVisibleItemIndex
                        if (current > 0 || state.firstVisibleItemScrollOffset > 0) {
                            reveal(scope, maxStart, reduceMotion, state, current - visibleSlots)
                            true
                        } else {
                            // Returning false tells the accessibility service nothing happened.
                            false
                        }
                    },
                    CustomAccessibilityAction("向后浏览分类") {
                        val current = state.firstVisibleItemIndex
                        // Clamping here, and not only in reveal, lets the comparison detect the
                        // end. For example, with maxStart 6 and current 6 the target stays 6, so
                        // the action returns false.
                        val target = (current + visibleSlots).coerceAtMost(maxStart)
                        if (target > current) {
                            reveal(scope, maxStart, reduceMotion, state, target)
                            true
                        } else {
                            false
                        }
                    },
                )
            }
        // Snapping to the start edge makes a fling settle with an item aligned to the left side of
        // the opening.
        LazyRow(
            modifier = shelfModifier,
            state = state,
            flingBehavior = rememberSnapFlingBehavior(
                lazyListState = state,
                snapPosition = SnapPosition.Start,
            ),
        ) {
            // Each category string is also the item key, so it must appear only once in the list.
            // A category missing from counts shows 0.
            items(categories, key = { it }) { category ->
                SutraShelfBundle(
                    category = category,
                    count = counts[category] ?: 0,
                    selected = category == selected,
                    largeText = largeText,
                    modifier = Modifier
                        .width(openingWidth / visibleSlots.toFloat())
                        .fillMaxHeight(),
                    onClick = {
                        onSelect(category)
                        reveal(scope, maxStart, reduceMotion, state, state.firstVisibleItemIndex)
                    },
                )
            }
        }
        // The divider overlay is skipped in the large-text layout.
        if (!largeText) {
            Image(
                painter = painterResource(R.drawable.sutrashelfframev1),
                contentDescription = null,
                modifier = frameModifier
                    .graphicsLayer {
                        alpha = dividerAlpha
                        // toPx uses the layer's density, so the lift follows the screen's dp size.
                        translationY = dividerLift.dp.toPx()
                        scaleY = dividerCompression
                        transformOrigin = TransformOrigin(pivotFractionX = 0.5f, pivotFractionY = 0f)
                    }
                    // 只在各挡板的窄条内重绘框架，使挡板压在书卷之上。
                    .drawWithContent {
                        // Geometry is recomputed in pixels from this layer's size, which matches
                        // the frame because it shares frameModifier.
                        val originalLeft = size.width * SutraShelfGeometry.apertureX
                        val openingWidthPx = size.width * SutraShelfGeometry.apertureWidth
                        // Each strip is 2.8% of the opening width and centered on its divider
                        // fraction. It spans from the aperture top down to 0.864 of the frame
                        // height.
                        val dividerWidth = openingWidthPx * 0.028f
                        SutraShelfGeometry.dividerCenters.forEach { center ->
                            val x = originalLeft + openingWidthPx * center.toFloat()
                            val left = x - dividerWidth / 2f
                            val right = x + dividerWidth / 2f
                            val top = size.height * SutraShelfGeometry.apertureY
                            val bottom = size.height * 0.864f
                            // save and restore keep each clip to a single strip. The finally block
                            // restores the canvas and size even if drawContent throws, so later
                            // strips start from the unclipped state.
                            val initialSize = drawContext.size
                            drawContext.canvas.save()
                            try {
                                drawContext.transform.clipRect(left, top, right, bottom, ClipOp.Intersect)
                                this@drawWithContent.drawContent()
                            } finally {
                                drawContext.canvas.restore()
                                drawContext.size = initialSize
                            }
                        }
                    },
                contentScale = ContentScale.FillBounds,
            )
        }
        // The arrows align to the panel's edges, not the frame's, and are disabled when the list
        // cannot scroll that way.
        IconButton(
            onClick = {
                reveal(scope, maxStart, reduceMotion, state, state.firstVisibleItemIndex - visibleSlots)
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(48.dp)
                .testTag("sutra-shelf-previous-cue"),
            enabled = canGoBack,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = "向前浏览分类",
                modifier = Modifier.size(32.dp),
                tint = if (canGoBack) MXTheme.mutedGold else MXTheme.textMuted.copy(alpha = 0.38f),
            )
        }
        IconButton(
            onClick = {
                reveal(scope, maxStart, reduceMotion, state, state.firstVisibleItemIndex + visibleSlots)
            },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(48.dp)
                .testTag("sutra-shelf-next-cue"),
            enabled = canGoForward,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "向后浏览分类",
                modifier = Modifier.size(32.dp),
                tint = if (canGoForward) MXTheme.mutedGold else MXTheme.textMuted.copy(alpha = 0.38f),
            )
        }
    }
}

/**
 * Each call launches a separate coroutine in the composition's scope. A newer scroll on the same
 * state interrupts an animation still running. The target is clamped to 0..maxStart, and
 * animateScrollToItem is swapped for an instant scrollToItem when motion is reduced.
 */
private fun reveal(
    scope: CoroutineScope,
    maxStart: Int,
    reduceMotion: Boolean,
    state: LazyListState,
    target: Int,
) {
    scope.launch {
        val index = target.coerceIn(0, maxStart)
        if (reduceMotion) state.scrollToItem(index) else state.animateScrollToItem(index)
    }
}

/** 单捆卷册：选中时加描边。 */
@Composable
private fun SutraShelfBundle(
    category: String,
    count: Int,
    selected: Boolean,
    largeText: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The name and count are merged into one spoken label, so the bundle reads as a single
    // selectable button.
    val description = "$category，${count}部"
    BoxWithConstraints(
        modifier
            .selectable(selected = selected, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = description
                stateDescription = if (selected) "已选中" else "未选中"
            }
            .testTag("sutra-category-${category}"),
    ) {
        // Padding the image by 2% of the slot width on each side leaves a small gap between
        // neighbouring bundles.
        Image(
            painter = painterResource(shelfAsset(category)),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = maxWidth * 0.02f)
                .shadow(
                    elevation = 2.dp,
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.18f),
                    spotColor = Color.Black.copy(alpha = 0.18f),
                ),
            contentScale = ContentScale.FillBounds,
        )
        // Each character goes on its own line to form a vertical title; for example, "八字" becomes
        // "八\n字".
        val designedTitle = category.toList().joinToString("\n")
        Text(
            text = if (largeText) category else designedTitle,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = maxHeight * 0.17f)
                .width(maxWidth * if (largeText) 0.86f else 0.26f)
                .then(
                    if (largeText) Modifier
                        .background(MXTheme.paperCream, RoundedCornerShape(2.dp))
                        .padding(4.dp)
                    else Modifier,
                ),
            style = if (largeText) MXFont.heading(12) else MXFont.heading(11).copy(fontSize = 11.5.sp),
            color = MXTheme.inkBlack,
            textAlign = TextAlign.Center,
            lineHeight = (if (largeText) 17 else 16).sp,
        )
        // The count label sits at 73% of the slot height and turns cinnabar when selected.
        Text(
            text = "${count}部",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = maxHeight * 0.73f)
                .width(maxWidth * 0.68f)
                .heightIn(min = 16.dp)
                .background(Color(0xFFF5EBD1).copy(alpha = 0.76f), RoundedCornerShape(2.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            style = if (largeText) MXFont.caption(10) else MXFont.caption(9).copy(fontSize = 8.5.sp),
            color = if (selected) MXTheme.cinnabar else MXTheme.inkMedium,
            textAlign = TextAlign.Center,
        )
        // The selection border is drawn last, so it sits over the image and both labels.
        // matchParentSize does not change the box's own size.
        if (selected) {
            Box(
                Modifier
                    .matchParentSize()
                    .border(1.8.dp, Color(0xFFB03629), RoundedCornerShape(3.dp)),
            )
        }
    }
}

/** 分类对应的书捆图；未列出的分类用「综合」。 */
private fun shelfAsset(category: String): Int = when (category) {
    "八字" -> R.drawable.sutrashelfbundlebazi
    "风水" -> R.drawable.sutrashelfbundlefengshui
    "六壬" -> R.drawable.sutrashelfbundleliuren
    "六爻" -> R.drawable.sutrashelfbundleliuyao
    "梅花" -> R.drawable.sutrashelfbundlemeihua
    "奇门" -> R.drawable.sutrashelfbundleqimen
    "七政" -> R.drawable.sutrashelfbundleqizheng
    "拳法" -> R.drawable.sutrashelfbundlequanfa
    "相术" -> R.drawable.sutrashelfbundlerenxiang
    "太乙" -> R.drawable.sutrashelfbundletaiyi
    "星象" -> R.drawable.sutrashelfbundlexingxiang
    "养生" -> R.drawable.sutrashelfbundleyangsheng
    "易经" -> R.drawable.sutrashelfbundleyijing
    "中医" -> R.drawable.sutrashelfbundlezhongyi
    "紫微" -> R.drawable.sutrashelfbundleziwei
    else -> R.drawable.sutrashelfbundlezonghe
}
