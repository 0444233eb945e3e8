/*
 * Suspends while the content alpha springs to 1 with DialogSpring, the same spec the dismiss scale
 * uses.
 */
package com.mz.game.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun fadeInContent(contentAlpha: Animatable<Float, AnimationVector1D>) {
    contentAlpha.animateTo(
        targetValue = 1f,
        animationSpec = DialogSpring
    )
}
