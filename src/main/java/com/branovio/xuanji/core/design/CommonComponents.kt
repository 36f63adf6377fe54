/*
 * Shared Compose building blocks for the design layer: a paper-toned gradient backdrop,
 * procedurally drawn mountain silhouettes, a rounded card, a styled button with an inline spinner,
 * a pulsing "thinking" row and two entrance-animation modifiers. MXInkMountainOverlay delegates
 * each ridge to the private drawMountainLayer helper, and all colors come from MXTheme. The
 * animated pieces keep their state in Compose remember/animate APIs. The two modifiers return the
 * receiver untouched when the system animator setting is off.
 */
package com.branovio.xuanji.core.design

import android.animation.ValueAnimator
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.sin

/**
 * Fills all available space with a top-to-bottom gradient from paperWhite through paperCream to
 * paperWarm and draws nothing else, so content must be layered above it.
 */
@Composable
fun MXPaperBackground(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(MXTheme.paperWhite, MXTheme.paperCream, MXTheme.paperWarm)),
            ),
    )
}

@Composable
fun MXInkMountainOverlay(
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
) {
    // Layers are painted far to near, so each later, lower ridge covers the one before; the single
    // alpha argument is applied to all three.
    Canvas(modifier.fillMaxSize()) {
        drawMountainLayer(
            color = MXTheme.mountainFar.copy(alpha = alpha),
            heightFraction = 0.30f,
        )
        drawMountainLayer(
            color = MXTheme.mountainMid.copy(alpha = alpha),
            heightFraction = 0.22f,
        )
        drawMountainLayer(
            color = MXTheme.mountainNear.copy(alpha = alpha),
            heightFraction = 0.14f,
        )
    }
}

private fun DrawScope.drawMountainLayer(
    color: Color,
    heightFraction: Float,
) {
    // Example with height 1000 and heightFraction 0.30: baseY = 1000 × (1 − 0.12) = 880 and
    // amplitude = 300, so the ridge y spans 580 to 1180 and troughs can reach past the bottom
    // edge.
    val baseY = size.height * (1f - heightFraction * 0.4f)
    val amplitude = size.height * heightFraction
    val path = Path().apply {
        moveTo(0f, size.height)
        var x = 0f
        // Samples the ridge every 12 px; the last sample is the largest multiple of 12 not above
        // the width, and the lineTo after the loop finishes the right edge.
        while (x <= size.width) {
            val phase = x / size.width
            // Two overlaid sine waves form the ridge; the color's alpha shifts their phase.
            val r = sin(phase * 5.1f + color.alpha * 7f) * 0.6f +
                sin(phase * 11.7f + color.alpha * 13f) * 0.4f
            // The weights 0.6 and 0.4 keep |r| ≤ 1, so the ridge never strays more than one
            // amplitude from baseY.
            lineTo(x, baseY - amplitude * r)
            x += 12f
        }
        lineTo(size.width, size.height)
        close()
    }
    drawPath(path, color = color)
}

/**
 * Stacks content vertically at full width with no inner padding; cornerRadius is taken as dp.
 */
@Composable
fun MXCard(
    modifier: Modifier = Modifier,
    color: Color = MXTheme.paperWhite.copy(alpha = 0.86f),
    cornerRadius: Int = 12,
    content: @Composable () -> Unit,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(color),
    ) {
        content()
    }
}

@Composable
fun MXLoadingButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    style: MXButtonStyle = MXButtonStyle.CINNABAR,
) {
    val container = when (style) {
        MXButtonStyle.CINNABAR -> MXTheme.cinnabar
        MXButtonStyle.INK -> MXTheme.inkBlack
        MXButtonStyle.MINERAL -> MXTheme.mineralInk
    }
    val content = when (style) {
        MXButtonStyle.CINNABAR,
        MXButtonStyle.MINERAL,
        -> Color.White
        MXButtonStyle.INK -> MXTheme.paperCream
    }
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.45f),
            disabledContentColor = content.copy(alpha = 0.7f),
        ),
    ) {
        // The spinner takes the label's content color and sits before the text, which stays
        // visible.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = content,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text, style = MXFont.button())
    }
}

@Composable
fun MXThinkingIndicator(
    text: String = "推演中…",
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "thinking")
    // Alpha goes 0.35 → 1.0 in 1200 ms and then back, a full breath every 2400 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOut),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first dot uses the full alpha and the other two 75% of it, so at the dimmest point
        // they are 0.35 and about 0.26.
        for (i in 0 until 3) {
            Box(
                Modifier
                    .padding(horizontal = 3.dp)
                    .size(7.dp)
                    .alpha(if (i == 0) alpha else alpha * 0.75f)
                    .clip(RoundedCornerShape(50))
                    .background(MXTheme.inkSeal),
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = text,
            style = MXFont.subhead(),
            color = MXTheme.textMuted,
            modifier = Modifier.alpha(alpha),
        )
    }
}

/**
 * Returns the receiver unchanged when reduceMotion is set or system animators are off. Otherwise
 * the element starts transparent and 14 dp low, then animates in after index × 60 ms. Example with
 * index 3: it starts at 180 ms, is opaque at 500 ms and settles at 560 ms. A new key resets
 * visible and replays the entrance.
 */
@Composable
fun Modifier.appearFromBottom(
    key: Any?,
    index: Int = 0,
    reduceMotion: Boolean = false,
): Modifier {
    if (reduceMotion || !ValueAnimator.areAnimatorsEnabled()) return this

    var visible by remember(key) { mutableStateOf(false) }
    // Stagger the entrance by list position.
    LaunchedEffect(key) {
        delay(index * 60L)
        visible = true
    }
    val offsetY by animateIntAsState(
        targetValue = if (visible) 0 else 14,
        animationSpec = tween(380, easing = FastOutSlowInEasing),
        label = "appear-offset",
    )
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(320, easing = LinearEasing),
        label = "appear-alpha",
    )
    // The offset is applied as top padding, so during the entrance the element takes up extra
    // height and moves its neighbours too.
    return this
        .alpha(alpha)
        .padding(top = offsetY.dp)
}

/**
 * After an 80 ms delay, grows from 92% to full size over 520 ms and fades in over 420 ms; a new
 * trigger replays it. Only the system animator setting can turn it off, and scale changes drawing
 * only, not layout size.
 */
@Composable
fun Modifier.inkBloom(trigger: Any?): Modifier {
    if (!ValueAnimator.areAnimatorsEnabled()) return this

    var played by remember(trigger) { mutableStateOf(false) }
    LaunchedEffect(trigger) {
        delay(80L)
        played = true
    }
    val scale by animateFloatAsState(
        targetValue = if (played) 1f else 0.92f,
        animationSpec = tween(520, easing = FastOutSlowInEasing),
        label = "ink-scale",
    )
    val alpha by animateFloatAsState(
        targetValue = if (played) 1f else 0f,
        animationSpec = tween(420, easing = LinearEasing),
        label = "ink-alpha",
    )
    return this
        .scale(scale)
        .alpha(alpha)
}
