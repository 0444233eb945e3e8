/*
 * Suspends while the scrim alpha springs to 0 with ScrimSpring; dismissDialog launches it
 * alongside the content fade.
 */
package com.mz.game.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun fadeOutScrim(scrimAlpha: Animatable<Float, AnimationVector1D>) {
    scrimAlpha.animateTo(
        targetValue = 0f,
        animationSpec = ScrimSpring
    )
}
