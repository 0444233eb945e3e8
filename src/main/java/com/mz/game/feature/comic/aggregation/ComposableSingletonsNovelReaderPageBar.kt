/*
 * Holds six shared composable content blocks: a fixed status text, a pulsing placeholder, a menu
 * icon, a back icon and two text labels. Each is built once at top level through
 * composableLambdaInstance with its own fixed key and tracked = false, then cast to a plain
 * Function2 or Function3 type so callers can pass it straight into a content slot. The Function3
 * blocks take a RowScope receiver, so they fit only row-scoped slots. The only runtime state is
 * the infinite transition in lambda_2, which belongs to whichever composition calls it.
 */
@file:Suppress("UNCHECKED_CAST")

package com.mz.game.feature.comic.aggregation

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.twotone.ArrowBack
import androidx.compose.material.icons.twotone.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// NovelReaderPageBar 中使用的可组合 lambda 单例

internal val lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
        key = -774584867,
        tracked = false,
        block = @Composable {
            // Fixed status text with no styling, so it takes the surrounding text style.
            Text(
                text = "正在跳转",
            )
        },
    ) as Function2<Composer, Int, Unit>


internal val lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
        key = -1314779642,
        tracked = false,
        block = @Composable {
            val alphaAnim = rememberInfiniteTransition(label = "xP9ra")
            // Alpha runs linearly from 1 down to 0.3 over 1000 ms, then reverses, so one full
            // pulse takes 2000 ms; the by delegate reads the animated State, so the Text below
            // follows each change.
            val transparencyValue by alphaAnim.animateFloat(
                initialValue = 1f,
                targetValue = 0.3f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 1000,
                        easing = LinearEasing,
                    ),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "lrqWq",
            )
            // Copying the inherited content color keeps its hue and swaps only alpha, e.g. about
            // 0.65 midway through a half cycle; the text stays on one line within 90% of the
            // width, ellipsized if longer.
            Text(
                text = "…",
                color = LocalContentColor.current.copy(alpha = transparencyValue),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth(.9f)
            )
        },
    ) as Function2<Composer, Int, Unit>


/**
 * Decorative menu icon in the outline color with 2 dp padding; a null contentDescription makes
 * accessibility services skip it.
 */
internal val lambda_3: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
        key = -1970844547,
        tracked = false,
        block = @Composable fun RowScope.() {
            Icon(
                imageVector = Icons.TwoTone.Menu,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(2.dp),
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>


/**
 * Unlike the menu icon, this back arrow carries a description, so screen readers announce it.
 */
internal val lambda_4: Function2<Composer, Int, Unit> =
    composableLambdaInstance(
        key = 671730361,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.TwoTone.ArrowBack, contentDescription = "Back",
            )
        },
    ) as Function2<Composer, Int, Unit>


/**
 * Row-scoped label, suited to button content.
 */
internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
        key = 1655913147,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "取消")
        },
    ) as Function3<RowScope, Composer, Int, Unit>


internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(
        key = -696586844,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "前往")
        },
    ) as Function3<RowScope, Composer, Int, Unit>
