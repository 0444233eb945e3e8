/*
 * Plays the dialog exit: the scrim and content fades launch in scope and run alongside the scale
 * spring to 0.95 in the calling coroutine.
 */
package com.mz.game.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun dismissDialog(
    scope: CoroutineScope,
    scale: Animatable<Float, AnimationVector1D>,
    scrimAlpha: Animatable<Float, AnimationVector1D>,
    contentAlpha: Animatable<Float, AnimationVector1D>,
    onDismissRequest: () -> Unit
) {
    // 同时启动所有动画（并行执行）
    scope.launch {
        fadeOutScrim(scrimAlpha)
    }
    scope.launch {
        fadeOutContent(contentAlpha)
    }
    // 主动画：弹簧动画
    scale.animateTo(
        targetValue = 0.95f,
        animationSpec = DialogSpring
    )
    // Runs once the scale settles, without waiting for the launched fades to finish.
    onDismissRequest()
}
