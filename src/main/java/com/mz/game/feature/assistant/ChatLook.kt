/*
 * Immutable colors, font scale and avatar path for styling chat.
 */
package com.mz.game.feature.assistant

import androidx.compose.ui.graphics.Color

internal data class ChatLook(
    val userBubble: Color,
    val userText: Color,
    val aiBubble: Color,
    val fontScale: Float,
    val avatarPath: String,
)
