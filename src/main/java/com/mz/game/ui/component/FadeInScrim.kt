/*
 * Suspends while the scrim alpha springs to 1 with ScrimSpring, which is separate from the
 * content's DialogSpring.
 */
package com.mz.game.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun fadeInScrim(scrimAlpha: Animatable<Float, AnimationVector1D>) {
    scrimAlpha.animateTo(
        targetValue = 1f,
        animationSpec = ScrimSpring
    )
}
