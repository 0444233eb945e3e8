/*
 * Draws time-synced scrolling comments over a video player and provides a side panel for tuning
 * them. DongmanDanmakuOverlay runs a per-frame loop that, while the player is playing, pulls items
 * near the current playback position into a list of flying entries and moves them left. A Canvas
 * paints those entries and writes its own width back into shared state, which the loop uses as the
 * spawn point and the speed base. The panel never changes settings itself: it passes an edited
 * copy to onChange, so the caller must store that copy and pass it back before the overlay reacts.
 */
package com.mz.game.feature.comic.aggregation

import android.graphics.Paint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mz.game.data.remote.dongman.DongmanDanmakuItem
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Spawning, movement and drawing share the remembered state declared below, and only the loop
 * mutates the flying list.
 */
@Composable
fun DongmanDanmakuOverlay(
    player: DongmanPlaybackEngine,
    items: List<DongmanDanmakuItem>,
    settings: DanmakuSettings,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The base size is 14sp scaled by fontScale, so a scale of 1.5 gives 21sp, converted to pixels
    // for the native Paint.
    val textSizePx = with(density) { (14f * settings.fontScale).sp.toPx() }
    // This is the vertical spacing between tracks, and it also places each track's text baseline.
    val lineHeightPx = with(density) { (26.dp * settings.fontScale).toPx() }
    // The Paint is rebuilt only when the pixel text size changes. It is a single mutable object,
    // so the draw pass sets its color per entry.
    val textPaint = remember(textSizePx) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = textSizePx
            isFakeBoldText = true
            setShadowLayer(2.5f, 0.8f, 0.8f, android.graphics.Color.argb(160, 0, 0, 0))
        }
    }
    // A snapshot state list, so additions and removals made by the loop are observable by Compose.
    val flying = remember { mutableStateListOf<FlyingDanmaku>() }
    // A plain set, not state, that stops an item from spawning again on every frame while it stays
    // inside the time window.
    val shownIds = remember { linkedSetOf<Long>() }
    // Zero until the Canvas has measured once, and the loop does nothing while the width is zero.
    val widthState = remember { mutableFloatStateOf(0f) }
    val tick = remember { mutableFloatStateOf(0f) }

    // A new item list starts with nothing shown and nothing on screen.
    LaunchedEffect(items) {
        shownIds.clear()
        flying.clear()
    }
    // Turning comments off removes what is on screen but keeps shownIds, so items already shown do
    // not respawn when comments are turned back on.
    LaunchedEffect(settings.enabled) {
        if (!settings.enabled) flying.clear()
    }
    // Any change to these keys cancels and restarts the loop. A restart sets last back to 0, so
    // the first frame after it only records a timestamp.
    LaunchedEffect(settings.enabled, items, player, settings.speed, settings.trackCount, textPaint, textSizePx, lineHeightPx) {
        if (!settings.enabled) return@LaunchedEffect
        var last = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (last == 0L) {
                    last = nanos
                    return@withFrameNanos
                }
                // The gap between frames is clamped to 50ms, so after a 200ms stall entries move
                // only as if 50ms had passed, instead of jumping.
                val dt = ((nanos - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
                last = nanos
                // While the player is paused, entries stay where they are and nothing new spawns.
                if (!player.isPlaying() || widthState.floatValue <= 0f) return@withFrameNanos
                val pos = player.getCurrentPositionMs()
                // The track count used here is always held to 2..12, whatever the settings value
                // is.
                val trackCount = settings.trackCount.coerceIn(2, 12)
                // An item is eligible from 350ms before to 700ms after the current position. At
                // most 8 spawn per frame, and the rest can spawn on later frames while they stay
                // in the window.
                items.asSequence()
                    .filter { it.id !in shownIds && it.timePointMs in (pos - 350)..(pos + 700) }
                    .take(8)
                    .toList()
                    .forEach { item ->
                        shownIds += item.id
                        // The text is measured at the current size so the off-screen removal check
                        // uses the correct width.
                        textPaint.textSize = textSizePx
                        val width = textPaint.measureText(item.text)
                        // The track with the fewest live entries is chosen, and ties go to the
                        // lowest index because minBy keeps the first minimum. Entries still on
                        // higher tracks from a larger earlier track count do not count toward any
                        // track here.
                        val track = (0 until trackCount).minBy { index -> flying.count { it.track == index } }
                        // Each entry starts 12px past the right edge. y is the text baseline, so
                        // track 0 sits one line height down from the top.
                        flying += FlyingDanmaku(
                            item = item,
                            track = track,
                            x = widthState.floatValue + 12f,
                            y = lineHeightPx * (track + 1),
                            width = width,
                            colorArgb = item.colorArgb
                        )
                    }
                // At speed 1 an entry crosses the width in about 8 seconds. For example, a width
                // of 1080 with speed 1.5 gives 1080 / 8 × 1.5 = 202.5 px/s.
                val speedPxPerSecond = widthState.floatValue / 8f * settings.speed.coerceIn(0.4f, 2.5f)
                flying.forEach { it.x -= speedPxPerSecond * dt }
                // An entry is dropped once its right end is more than 24px past the left edge.
                flying.removeAll { it.x + it.width < -24f }
                // When more than 900 ids have built up, only ids within two minutes of the current
                // position are kept. Seeking back further than that lets older items show again.
                if (shownIds.size > 900) {
                    shownIds.retainAll(items.asSequence().filter { abs(it.timePointMs - pos) < 120_000 }.map { it.id }.toSet())
                }
                // Writing the frame time is the signal the Canvas reads to redraw.
                tick.floatValue = nanos.toFloat()
            }
        }
    }

    // The effects above are declared before this return, so they still run, and clear the list,
    // while comments are off.
    if (!settings.enabled) return
    // Opacity 0.5 maps to alpha 127. The floor of 30 keeps text faintly visible even at the lowest
    // setting.
    val opacity = (settings.opacity * 255).toInt().coerceIn(30, 255)
    Canvas(modifier = modifier.fillMaxSize()) {
        // Read the frame tick so the canvas redraws on every animation frame
        tick.floatValue
        // The measured width is published during drawing, so the loop gets its width only after
        // the first frame has been drawn.
        widthState.floatValue = size.width
        val nativeCanvas = drawContext.canvas.nativeCanvas
        textPaint.textSize = textSizePx
        flying.forEach { danmaku ->
            val c = danmaku.colorArgb
            // Only the item's red, green and blue bytes are used. Its own alpha byte is replaced
            // by the opacity from the settings.
            textPaint.color = android.graphics.Color.argb(opacity, (c shr 16) and 0xFF, (c shr 8) and 0xFF, c and 0xFF)
            nativeCanvas.drawText(danmaku.item.text, danmaku.x, danmaku.y, textPaint)
        }
    }
}

/**
 * A small round toggle. The top padding on the glyph pushes it toward the vertical center of the
 * 36dp circle.
 */
@Composable
fun DanmakuSettingsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(36.dp),
        shape = CircleShape,
        color = Color.Black.copy(alpha = 0.42f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.18f))
    ) {
        Text(
            "弹",
            color = Color.White,
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A dimmed scrim and a right-side sheet that animate in and out together, both driven by visible.
 * Each control reports a modified copy of settings through onChange.
 */
@Composable
fun DanmakuSettingsPanel(
    visible: Boolean,
    settings: DanmakuSettings,
    onDismiss: () -> Unit,
    onChange: (DanmakuSettings) -> Unit,
    modifier: Modifier = Modifier
) {
    val accent = MaterialTheme.colorScheme.primary
    // The panel is half the screen width, held between 250dp and 320dp.
    val panelWidth = (LocalConfiguration.current.screenWidthDp * 0.50f).dp.coerceIn(250.dp, 320.dp)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Tapping the scrim anywhere outside the sheet dismisses the panel, and it shows no ripple
        // because indication is null.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.30f))
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onDismiss
                    )
            )
        }

        // The sheet slides in from the right by its own full width.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(panelWidth),
                color = Color(0xF2141419),
                shadowElevation = 16.dp
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "弹幕设置",
                            color = Color.White,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.weight(1f))
                        Surface(
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(28.dp),
                            shape = CircleShape,
                            color = Color.Transparent,
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.28f)),
                            onClick = onDismiss
                        ) {
                            Text(
                                text = "×",
                                color = Color.White.copy(alpha = 0.95f),
                                fontSize = 16.sp,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp)
                            )
                        }
                    }
                    SettingSwitchRow(
                        label = "开启弹幕",
                        checked = settings.enabled,
                        accent = accent
                    ) { checked ->
                        onChange(settings.copy(enabled = checked))
                    }

                    // The slider's floor of 0.1 is lower than the overlay's alpha floor of 30/255,
                    // about 0.12, so the lowest slider values all draw the same.
                    SettingSliderRow(
                        label = "透明度",
                        valueText = "${(settings.opacity * 100).roundToInt()}%",
                        value = settings.opacity,
                        range = 0.1f..1f,
                        accent = accent
                    ) { value ->
                        onChange(settings.copy(opacity = value))
                    }

                    // With 2 steps over 2..12 the slider stops at 2, 5.33, 8.67 and 12, which
                    // round to 2, 5, 9 and 12 tracks.
                    SettingSliderRow(
                        label = "弹幕密度",
                        valueText = "${settings.trackCount} 层",
                        value = settings.trackCount.toFloat(),
                        range = 2f..12f,
                        steps = 2,
                        accent = accent
                    ) { value ->
                        onChange(settings.copy(trackCount = value.roundToInt().coerceIn(2, 12)))
                    }

                    SettingSliderRow(
                        label = "弹幕大小",
                        valueText = "${(settings.fontScale * 100).roundToInt()}%",
                        value = settings.fontScale,
                        range = 0.6f..2f,
                        accent = accent
                    ) { value ->
                        onChange(settings.copy(fontScale = value))
                    }

                    // This range lies inside the overlay's own clamp of 0.4 to 2.5, so every
                    // slider value takes effect unchanged.
                    SettingSliderRow(
                        label = "滚动速度",
                        valueText = String.format("%.1fx", settings.speed),
                        value = settings.speed,
                        range = 0.5f..2.2f,
                        accent = accent
                    ) { value ->
                        onChange(settings.copy(speed = value))
                    }
                }
            }
        }
    }
}

/**
 * A label on the left and a switch pushed to the right edge. The switch reports its new state
 * straight to the caller.
 */
@Composable
internal fun SettingSwitchRow(
    label: String,
    checked: Boolean,
    accent: Color,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(label, color = Color.White, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = accent,
                uncheckedThumbColor = Color.White.copy(alpha = 0.85f),
                uncheckedTrackColor = Color.White.copy(alpha = 0.18f)
            )
        )
    }
}

/**
 * A label and value line above a themed slider. When disabled, the text and slider are greyed out.
 */
@Composable
internal fun SettingSliderRow(
    label: String,
    valueText: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    accent: Color,
    enabled: Boolean = true,
    steps: Int = 0,
    onValueChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                color = Color.White.copy(alpha = if (enabled) 1f else 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.weight(1f))
            Text(
                valueText,
                color = if (enabled) accent else Color.White.copy(alpha = 0.35f),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold
            )
        }
        // The value is clamped only for display. onValueChange still receives whatever the slider
        // emits within range.
        Slider(
            value = value.coerceIn(range.start, range.endInclusive),
            onValueChange = onValueChange,
            modifier = Modifier.height(28.dp),
            enabled = enabled,
            valueRange = range,
            steps = steps,
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
                inactiveTrackColor = Color.White.copy(alpha = 0.16f),
                disabledThumbColor = Color.White.copy(alpha = 0.3f),
                disabledActiveTrackColor = Color.White.copy(alpha = 0.2f),
                disabledInactiveTrackColor = Color.White.copy(alpha = 0.08f)
            )
        )
    }
}
