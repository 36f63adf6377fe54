/*
 * Shows a full-screen dialog where the user picks one DivinationModule and starts it. It uses a
 * rotating dial, or a plain scrolling list when the font scale is large or the space is small.
 * ModuleWheelPicker owns the selected index and a one-way starting flag. WheelDial turns drags,
 * taps and accessibility actions into that index and keeps its own rotation in degrees, and
 * WheelStartButton calls open with the active module. The slot angles, the list order and the
 * saved index all follow the order of DivinationModule.entries. getSigil and getSeal map each
 * module to artwork and a seal character, and SelectedWheelSigil rebuilds a drawable as a tintable
 * alpha mask.
 */
package com.branovio.xuanji.features.xuanjizi

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.branovio.xuanji.R
import com.branovio.xuanji.core.design.InkImage
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme
import com.branovio.xuanji.core.design.inkColorFilter
import com.branovio.xuanji.core.design.stableNavigationBarBottomInset
import com.branovio.xuanji.core.model.DivinationModule
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * close is passed to the dialog's dismiss request, the transparent background tap and the close
 * buttons. open is guarded by starting, which is never set back to false, so it runs at most once
 * while this picker stays in composition. The default for reduceMotion reads the system animator
 * setting each time the default is used.
 */
@Composable
fun ModuleWheelPicker(
    close: () -> Unit,
    open: (DivinationModule) -> Unit,
    initialSelection: DivinationModule = DivinationModule.ZIWEI,
    reduceMotion: Boolean = !ValueAnimator.areAnimatorsEnabled(),
) {
    // Selection is kept only as an index into this list. initialSelection.ordinal is a valid
    // starting index because entries is in ordinal order.
    val modules = DivinationModule.entries
    // rememberSaveable keeps the selection across configuration changes. starting uses plain
    // remember, so a recreated picker is no longer locked.
    var selectedIndex by rememberSaveable { mutableIntStateOf(initialSelection.ordinal) }
    var starting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // getSystemService may return null, and a null manager counts as not in power-save mode. The
    // flag is read on each recomposition, with no listener, so a change takes effect only when
    // this recomposes.
    val powerManager = context.getSystemService(PowerManager::class.java)
    val batterySaver = powerManager?.isPowerSaveMode == true
    val reducedMotion = reduceMotion || batterySaver
    // The caller's density is read here and provided again inside the Dialog, so sizes and
    // the fontScale check match the screen that opened the picker.
    val dialogDensity = LocalDensity.current
    // Read before the Dialog, in the caller's composition. Inside the dialog it is used both as
    // bottom padding for the panel and as the height of the cream strip drawn behind the
    // navigation bar.
    val navigationBottom = stableNavigationBarBottomInset()
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // dialogWindow is null when the view's parent is not a DialogWindowProvider, and then
        // every window change in the SideEffect is skipped.
        val dialogView = LocalView.current
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful recomposition, so these window settings are
        // applied again each time. Every call writes the same values.
        SideEffect {
            dialogWindow?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                // Without dim, the caller's screen shows through unshaded wherever this dialog
                // draws nothing, which is everything except the panel and the bottom strip.
                window.setDimAmount(0f)
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // The translucent bar flags are cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
                // added so the window itself paints the bars with the colors set below.
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                )
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // On API 30 and above, fitInsetsTypes = 0 stops the window from being inset for
                // any system bar, and ALWAYS lets it extend into cutouts on every edge. API 28 and
                // 29 get SHORT_EDGES, since ALWAYS does not exist there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The attributes object is changed in place and then assigned back, because
                    // the window applies layout-parameter changes on assignment.
                    window.attributes = window.attributes.also {
                        it.fitInsetsTypes = 0
                        it.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window.attributes = window.attributes.also {
                        it.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
                // MATCH_PARENT in both directions makes the dialog window cover the whole display,
                // so the dismiss background can catch taps anywhere.
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                // This matches the paperCream strip drawn below, so the bar and the content meet
                // without a seam.
                window.navigationBarColor = MXTheme.paperCream.toArgb()
                window.statusBarColor = android.graphics.Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29 and above, this stops the system from adding its own contrast
                    // scrim over the navigation bar, which would tint the cream color set above.
                    window.isNavigationBarContrastEnforced = false
                }
                // Light appearance gives dark status and navigation icons over the light content.
                WindowCompat.getInsetsController(window, dialogView).apply {
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            }
        }
        CompositionLocalProvider(LocalDensity provides dialogDensity) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // coerceAtMost keeps the strip inside the box when the inset is taller
                        // than the box. With an 48px inset on a 2000px box, the strip covers y =
                        // 1952 to 2000.
                        val bottomInset = navigationBottom.toPx().coerceAtMost(size.height)
                        drawRect(
                            color = MXTheme.paperCream,
                            topLeft = Offset(0f, size.height - bottomInset),
                            size = Size(size.width, bottomInset),
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // This full-size transparent target is the first child, so later siblings lie
                // above it. A tap lands here only where no panel content is hit, and it closes the
                // picker without a ripple.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .testTag("wheel-dismiss-background")
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = "收起排盘轮盘",
                            onClick = close,
                        ),
                )
                // The status bar and bottom paddings are applied before measuring, so maxWidth and
                // maxHeight are the space left between the bars.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .padding(bottom = navigationBottom)
                        .testTag("xuanjizi-module-panel"),
                ) {
                    // Any one condition switches to the list. With fontScale 1.3 the list is used.
                    // A 360×700dp area at fontScale 1.0 gets the dial.
                    val accessibleVertical =
                        dialogDensity.fontScale > 1.2f || maxWidth < 340.dp || maxHeight < 680.dp
                    // The dial only shows when the width is at least 340dp. At 340dp the diameter
                    // becomes 316dp, and from 352dp up it stays at 328dp.
                    val dialDiameter = 328.dp.coerceAtMost(maxWidth - 24.dp)
                    // Recomputed on each recomposition, so the startDivination lambda built
                    // alongside it always captures the module currently shown.
                    val activeModule = modules[selectedIndex]
                    // Setting starting before calling open means a second tap is ignored. The same
                    // flag disables the start button, the list rows and the dial.
                    val startDivination = {
                        if (!starting) {
                            starting = true
                            open(activeModule)
                        }
                    }
                    // The layout is chosen again on each recomposition. A size or font-scale
                    // change swaps between list and dial while selectedIndex is kept.
                    if (accessibleVertical) {
                        Surface(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(16.dp)
                                .testTag("clean-instrument-accessible-panel"),
                            shape = RoundedCornerShape(12.dp),
                            color = MXTheme.paperCream,
                            border = BorderStroke(0.7.dp, MXTheme.folioRule),
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "清仪环盘",
                                        modifier = Modifier.weight(1f),
                                        color = MXTheme.inkBlack,
                                        style = MXFont.heading(22),
                                    )
                                    TextButton(onClick = close) { Text("收起") }
                                }
                                Text(
                                    text = "选择术数后，点击开始排盘",
                                    color = MXTheme.textSecondary,
                                    style = MXFont.body(14),
                                )
                                // Rows are keyed by raw, so a row's state follows its module
                                // rather than its position.
                                LazyColumn(
                                    modifier = Modifier
                                        .weight(1f)
                                        .testTag("xuanjizi-module-list"),
                                    contentPadding = PaddingValues(vertical = 8.dp),
                                ) {
                                    items(
                                        count = modules.size,
                                        key = { modules[it].raw },
                                    ) { index ->
                                        val selected = selectedIndex == index
                                        // Each row is a radio-style selectable with at least 48dp
                                        // height. Tapping it only moves selectedIndex; starting
                                        // needs the button below.
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .heightIn(min = 48.dp)
                                                .selectable(
                                                    selected = selected,
                                                    enabled = !starting,
                                                    role = Role.RadioButton,
                                                    onClick = { selectedIndex = index },
                                                )
                                                .testTag("xuanjizi-module-${modules[index].raw}"),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    modules[index].title,
                                                    style = MXFont.heading(18),
                                                    color = if (selected) MXTheme.inkBlack else MXTheme.textSecondary,
                                                )
                                                Text(
                                                    modules[index].subtitle,
                                                    style = MXFont.body(13),
                                                    color = MXTheme.textSecondary,
                                                )
                                            }
                                            if (selected) {
                                                Text(
                                                    "当前",
                                                    color = MXTheme.cinnabar,
                                                    style = MXFont.body(12),
                                                )
                                            }
                                        }
                                    }
                                }
                                WheelStartButton(starting, startDivination)
                                TextButton(
                                    onClick = close,
                                    modifier = Modifier
                                        .align(Alignment.CenterHorizontally)
                                        .heightIn(min = 48.dp),
                                ) { Text("收起") }
                            }
                        }
                    } else {
                        // The column is pinned 138dp above the bottom of the padded area. Its
                        // width is capped at 328dp, the largest dial diameter.
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 138.dp)
                                .widthIn(max = 328.dp)
                                .fillMaxWidth()
                                // Keep touches on the panel from reaching the dismiss background.
                                .pointerInput(Unit) {
                                    // The loop consumes every change in the Main pass until the
                                    // pointer input is cancelled. In that pass children see events
                                    // before their parents, so the dial's drag detector and tile
                                    // clicks still act first.
                                    awaitPointerEventScope {
                                        while (true) {
                                            val event = awaitPointerEvent(PointerEventPass.Main)
                                            event.changes.forEach { it.consume() }
                                        }
                                    }
                                },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // While starting, enabled is false, which removes drag handling and
                            // tile clicks from the dial.
                            WheelDial(
                                diameter = dialDiameter,
                                selectedIndex = selectedIndex,
                                onSelect = { selectedIndex = it },
                                animate = !reducedMotion,
                                enabled = !starting,
                            )
                            Row(
                                modifier = Modifier.padding(top = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Two copies of the same ornament frame the title. The second is
                                // mirrored with scaleX = -1 so the pair is symmetric.
                                SelectedWheelSigil(
                                    resource = R.drawable.foliotitlemark,
                                    modifier = Modifier.size(width = 11.dp, height = 9.dp),
                                    color = Color(0xFFA68B53),
                                )
                                Text(
                                    text = activeModule.title,
                                    modifier = Modifier.testTag("wheel-selected-title"),
                                    color = Color(0xFF293E44),
                                    style = MXFont.body(24).copy(letterSpacing = 1.7.sp),
                                )
                                SelectedWheelSigil(
                                    resource = R.drawable.foliotitlemark,
                                    modifier = Modifier
                                        .size(width = 11.dp, height = 9.dp)
                                        .graphicsLayer { scaleX = -1f },
                                    color = Color(0xFFA68B53),
                                )
                            }
                            Text(
                                text = activeModule.subtitle,
                                modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
                                color = MXTheme.textSecondary,
                                style = MXFont.body(13).copy(letterSpacing = 0.9.sp),
                                textAlign = TextAlign.Center,
                            )
                            WheelStartButton(starting, startDivination)
                            Spacer(Modifier.height(18.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Places one tile per module on a circle. Slot i sits at i × stepAngle degrees clockwise from the
 * top, plus the dial rotation, so the selected slot is turned to the top under the drawn pointer.
 * Drags change rotation directly. Taps, accessibility actions and drag ends go through select,
 * which settles on a slot.
 */
@Composable
private fun WheelDial(
    diameter: Dp,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    animate: Boolean,
    enabled: Boolean,
) {
    val modules = DivinationModule.entries
    // getSigil handles exactly seven entries with no else branch, so there are seven modules and
    // each slot spans about 51.43 degrees.
    val stepAngle = 360f / modules.size
    // rotation is in degrees and is never wrapped to one turn, so turning the dial several times
    // keeps adding up. It is seeded from selectedIndex only when first created.
    var rotation by rememberSaveable {
        mutableFloatStateOf(-selectedIndex * stepAngle)
    }
    var isDragging by remember { mutableStateOf(false) }
    // While dragging, the animation snaps so tiles stay under the finger. Otherwise each change to
    // rotation animates over 420ms, unless animation is off.
    val animatedRotation by animateFloatAsState(
        targetValue = rotation,
        animationSpec = if (animate && !isDragging) tween(420) else snap(),
        label = "wheel-selection",
    )

    // Moves to the copy of the slot angle nearest the current rotation, so the dial never spins
    // more than half a turn. Example: rotation −340, select(1) gives rawTarget −51.43, turns =
    // round(−0.80) = −1, and rotation −411.43, a 71-degree move instead of 289. floorMod wraps the
    // index, so 7 becomes 0 and −1 becomes 6.
    fun select(index: Int) {
        val wrapped = Math.floorMod(index, modules.size)
        val rawTarget = -wrapped * stepAngle
        val turns = ((rotation - rawTarget) / 360f).roundToInt()
        rotation = rawTarget + turns * 360f
        onSelect(wrapped)
    }

    // The pointerInput coroutine is restarted only when enabled changes. These holders let its
    // lambdas always call the latest select and onSelect.
    val currentSelect by rememberUpdatedState(::select)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .size(diameter)
            .testTag("clean-instrument-wheel")
            .graphicsLayer {
                scaleX = 1.07f
                scaleY = 1.03f
                transformOrigin = TransformOrigin(0.5f, 1f)
                translationY = -5.dp.toPx()
            }
            .semantics {
                contentDescription = "清仪环盘，排盘术数选择"
                stateDescription = modules[selectedIndex].title
                customActions = listOf(
                    CustomAccessibilityAction("下一术数") {
                        currentSelect(selectedIndex + 1)
                        true
                    },
                    CustomAccessibilityAction("上一术数") {
                        currentSelect(selectedIndex - 1)
                        true
                    },
                )
            }
            .pointerInput(enabled) {
                // A disabled dial installs no gesture detector, so drags do nothing. Because the
                // block is keyed on enabled, it restarts when enabled changes.
                if (!enabled) return@pointerInput
                var lastAngle = 0f
                // Angles are atan2 radians around the box center. Screen y points down, so a
                // growing angle is a clockwise finger motion, and it is added to rotation in
                // degrees. When the finger crosses the left side, atan2 jumps between π and −π.
                // Adding or removing 2π keeps the true small step, for example from 3.10 to −3.10
                // gives −6.20, corrected to 0.083 rad, about 4.8 degrees.
                detectDragGestures(
                    onDragStart = { point ->
                        isDragging = true
                        val dx = point.x - size.width / 2
                        val dy = point.y - size.height / 2
                        lastAngle = atan2(dy, dx)
                    },
                    onDragEnd = {
                        isDragging = false
                        currentSelect(
                            ((-rotation / stepAngle).roundToInt()).let {
                                // Ending a drag settles on the nearest slot. With rotation −80: 80
                                // / 51.43 = 1.56, which rounds to 2. select(2) gives a target of
                                // −102.86, and since isDragging is now false the move animates.
                                Math.floorMod(it, modules.size)
                            },
                        )
                    },
                    onDragCancel = {
                        isDragging = false
                        currentSelect(
                            ((-rotation / stepAngle).roundToInt()).let {
                                // A cancelled drag settles on the nearest slot the same way as a
                                // finished one, so the dial never stays between slots.
                                Math.floorMod(it, modules.size)
                            },
                        )
                    },
                    onDrag = { change, _ ->
                        val dx = change.position.x - size.width / 2
                        val dy = change.position.y - size.height / 2
                        val angle = atan2(dy, dx)
                        var delta = angle - lastAngle
                        if (delta > PI) delta -= (PI * 2).toFloat()
                        if (delta < -PI) delta += (PI * 2).toFloat()
                        rotation += delta * 180f / PI.toFloat()
                        lastAngle = angle
                        currentOnSelect(
                            ((-rotation / stepAngle).roundToInt()).let {
                                // During a drag only onSelect is called, not select. The title and
                                // seal follow the nearest slot while rotation stays under the
                                // finger.
                                Math.floorMod(it, modules.size)
                            },
                        )
                        change.consume()
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The base art is drawn 13% larger than the box. Its paper color filter is remembered so
        // the matrix is built once.
        Image(
            painter = painterResource(R.drawable.qingyidialbase),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    scaleX = 1.13f
                    scaleY = 1.13f
                },
            contentScale = ContentScale.Fit,
            colorFilter = remember { wheelPaperColorFilter() },
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Eight studs are drawn every 45 degrees on a radius of 0.445 × width. Their number
            // does not depend on how many modules there are.
            for (index in 0..7) {
                val angle = index * PI / 4
                val point = Offset(
                    x = center.x + sin(angle).toFloat() * size.width * 0.445f,
                    y = center.y - cos(angle).toFloat() * size.width * 0.445f,
                )
                val radius = 1.82.dp.toPx()
                // Each stud is a diamond whose half-diagonal is radius, with points at top, right,
                // bottom and left.
                val jadeStud = Path().apply {
                    moveTo(point.x, point.y - radius)
                    lineTo(point.x + radius, point.y)
                    lineTo(point.x, point.y + radius)
                    lineTo(point.x - radius, point.y)
                    close()
                }
                drawPath(jadeStud, MXTheme.mutedGold.copy(alpha = 0.46f))
            }
            // A downward triangle with its top edge at 28 − 6.5dp and its tip at 28 + 6.5dp,
            // centered, marks the top slot.
            val pointerTop = 28.dp.toPx()
            val pointerHalfWidth = 9.dp.toPx()
            val pointer = Path().apply {
                moveTo(center.x - pointerHalfWidth, pointerTop - 6.5.dp.toPx())
                lineTo(center.x + pointerHalfWidth, pointerTop - 6.5.dp.toPx())
                lineTo(center.x, pointerTop + 6.5.dp.toPx())
                close()
            }
            drawPath(pointer, MXTheme.cinnabar)
        }
        // Tile centers lie on a radius of 0.318 × diameter, and x and y are the tile's top-left
        // corner. At 328dp a tile is 88.56×62.32dp. The tile at angle 0 gets x = 164 − 44.28 =
        // 119.72dp and y = 164 − 104.30 − 31.16 = 28.54dp.
        modules.forEachIndexed { index, module ->
            val angle = (index * stepAngle + animatedRotation) * PI / 180
            // The 48dp floor keeps each tile a full touch target on small dials.
            val tileWidth = (diameter * 0.27f).coerceAtLeast(48.dp)
            val tileHeight = (diameter * 0.19f).coerceAtLeast(48.dp)
            val x = diameter / 2f + diameter * (sin(angle).toFloat() * 0.318f) - tileWidth / 2f
            val y = diameter / 2f - diameter * (cos(angle).toFloat() * 0.318f) - tileHeight / 2f
            val selected = index == selectedIndex
            Column(
                modifier = Modifier
                    .offset { with(density) { IntOffset(x.roundToPx(), y.roundToPx()) } }
                    .size(width = tileWidth, height = tileHeight)
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { select(index) },
                    )
                    .testTag("wheel-module-${module.raw}"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A selected tile gets an ink disk with a gold ring and the larger tinted mask
                // sigil. Other tiles show the plain drawable through InkImage at 66% alpha.
                Box(
                    modifier = Modifier
                        .size(diameter * 0.116f)
                        .then(
                            if (selected) {
                                Modifier
                                    .background(MXTheme.mineralInk, CircleShape)
                                    .border(1.2.dp, MXTheme.mutedGold, CircleShape)
                            } else {
                                Modifier
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    val sigil = getSigil(module)
                    if (selected) {
                        SelectedWheelSigil(sigil, Modifier.size(diameter * 0.088f))
                    } else {
                        InkImage(
                            sigil,
                            null,
                            Modifier.size(diameter * 0.066f),
                            alpha = 0.66f,
                        )
                    }
                }
                Text(
                    text = module.title,
                    color = if (selected) MXTheme.textPrimary else MXTheme.textSecondary,
                    style = MXFont.body(if (selected) 12 else 11).copy(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    ),
                    maxLines = 1,
                )
            }
        }
        // The center seal is 15% of the diameter. It has two nested frames inset by 8dp and 10dp
        // and shows the seal character of the selected module, not the dragged position.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(diameter * 0.15f),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .background(MXTheme.paperCream.copy(alpha = 0.76f), RoundedCornerShape(4.dp))
                    .border(1.4.dp, MXTheme.cinnabar.copy(alpha = 0.78f), RoundedCornerShape(4.dp)),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(10.dp)
                    .border(0.7.dp, MXTheme.cinnabar.copy(alpha = 0.22f), RoundedCornerShape(2.5.dp)),
            )
            Text(
                text = getSeal(modules[selectedIndex]),
                color = MXTheme.cinnabar,
                style = MXFont.heading(20),
            )
        }
    }
}

/**
 * Used by both layouts. While starting, it is disabled and shows its busy label, so only the first
 * tap reaches onClick.
 */
@Composable
private fun WheelStartButton(
    starting: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier
            .widthIn(min = 198.dp)
            .heightIn(min = 48.dp)
            .testTag("clean-instrument-start"),
        enabled = !starting,
        shape = RoundedCornerShape(5.dp),
        color = Color(0xFF00242E),
        border = BorderStroke(1.dp, MXTheme.mutedGold.copy(alpha = 0.92f)),
    ) {
        // propagateMinConstraints passes the button's 198×48dp minimum to both children, so the
        // texture and the bordered row fill the button.
        Box(propagateMinConstraints = true) {
            Image(
                painter = painterResource(R.drawable.qingyipapertexture),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
                alpha = 0.20f,
                colorFilter = remember { inkColorFilter(1f, 1.08f) },
            )
            Row(
                modifier = Modifier
                    .padding(4.dp)
                    .border(0.7.dp, MXTheme.mutedGold.copy(alpha = 0.58f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Description,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MXTheme.mutedGold,
                )
                Text(
                    text = if (starting) "正在启盘" else "开始排盘",
                    color = Color(0xFFF1EBDF),
                    style = MXFont.body(16).copy(letterSpacing = 1.3.sp),
                )
            }
        }
    }
}

/**
 * The when has no else, so adding a DivinationModule entry will not compile until it is given a
 * sigil here and a seal in getSeal.
 */
private fun getSigil(module: DivinationModule): Int = when (module) {
    DivinationModule.ZIWEI -> R.drawable.wheelsigilziwei
    DivinationModule.BAZI -> R.drawable.wheelsigilbazi
    DivinationModule.QIMEN -> R.drawable.wheelsigilqimen
    DivinationModule.TAIYI -> R.drawable.wheelsigiltaiyi
    DivinationModule.LIUREN -> R.drawable.wheelsigilliuren
    DivinationModule.LIUYAO -> R.drawable.wheelsigilliuyao
    DivinationModule.QIZHENG -> R.drawable.wheelsigilqizheng
}

private fun getSeal(module: DivinationModule): String = when (module) {
    DivinationModule.ZIWEI -> "紫"
    DivinationModule.BAZI -> "八"
    DivinationModule.QIMEN -> "奇"
    DivinationModule.TAIYI -> "太"
    DivinationModule.LIUREN -> "壬"
    DivinationModule.LIUYAO -> "爻"
    DivinationModule.QIZHENG -> "星"
}

// Mostly desaturated, slightly more contrasted, with green and blue scaled down for a warm paper tone.
private fun wheelPaperColorFilter(): ColorFilter {
    // Each output row mixes all three input channels with the same weights. A channel's own input
    // also gets the extra saturated term. The green and blue rows, including their bias, are
    // scaled by their tint, and alpha passes through unchanged. The bias is on the 0–255 scale.
    // Example: white gives red 275.4 − 8.67, clamped to 255; green 266.8 − 8.40, clamped to 255;
    // blue 255.96 − 8.06 ≈ 248.
    val contrast = 1.08f
    val saturation = 0.12f
    val red = (1f - saturation) * 0.213f * contrast
    val green = (1f - saturation) * 0.715f * contrast
    val blue = (1f - saturation) * 0.072f * contrast
    val saturated = saturation * contrast
    val bias = 127.5f * (1f - contrast) + 1.53f
    val greenTint = 0.96862745f
    val blueTint = 0.92941177f
    return ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                red + saturated, green, blue, 0f, bias,
                red * greenTint, (green + saturated) * greenTint, blue * greenTint, 0f, bias * greenTint,
                red * blueTint, green * blueTint, (blue + saturated) * blueTint, 0f, bias * blueTint,
                0f, 0f, 0f, 1f, 0f,
            ),
        ),
    )
}

/**
 * Draws resource as a solid shape in color, with each pixel's opacity taken from how dark that
 * pixel is in the source. It is used for the selected dial sigils and the gold ornaments beside
 * the title.
 */
@Composable
private fun SelectedWheelSigil(
    @DrawableRes resource: Int,
    modifier: Modifier,
    color: Color = MXTheme.mutedGold,
) {
    val resources = LocalContext.current.resources
    // Turns the drawable into a white alpha mask weighted by how dark each pixel is, so it can be tinted.
    val bitmap = remember(resource, resources) {
        // A fully transparent pixel scores 0. Otherwise the score is 255 minus the smallest RGB
        // channel, so one dark channel is enough. Example: (200, 180, 40) scores 215.
        fun darkness(pixel: Int): Int {
            if (pixel ushr 24 == 0) return 0
            val minChannel = minOf(pixel shr 16 and 0xFF, pixel shr 8 and 0xFF).let {
                minOf(it, pixel and 0xFF)
            }
            return 255 - minChannel
        }
        // inScaled = false decodes at the stored size with no density scaling. inSampleSize = 4
        // keeps about a quarter of the width and height, roughly 1/16 of the pixels, before the
        // loop below.
        val options = BitmapFactory.Options().apply {
            inScaled = false
            inSampleSize = 4
        }
        val source = BitmapFactory.decodeResource(resources, resource, options)
        val pixels = IntArray(source.width * source.height)
        source.getPixels(pixels, 0, source.width, 0, 0, source.width, source.height)
        // Darkness is scaled against the darkest pixel, which becomes fully opaque.
        // coerceAtLeast(1) avoids dividing by zero when no pixel has any darkness.
        val maxDarkness = pixels.maxOf { darkness(it) }.coerceAtLeast(1)
        var index = 0
        while (index < pixels.size) {
            val pixel = pixels[index]
            // Example: source alpha 255, darkness 215 and max 230 give 255 × 215 / 230 = 238. The
            // RGB is set to white so ColorFilter.tint can replace it with color.
            val alpha = (pixel ushr 24) * darkness(pixel) / maxDarkness
            pixels[index] = (alpha.coerceIn(0, 255) shl 24) or 0x00FFFFFF
            index += 1
        }
        Bitmap.createBitmap(
            pixels,
            source.width,
            source.height,
            Bitmap.Config.ARGB_8888,
        ).asImageBitmap().also { source.recycle() }
    }
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = modifier,
        colorFilter = ColorFilter.tint(color),
    )
}
