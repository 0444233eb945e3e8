/*
 * Holds a token limit, defaulting to 663552, and an autoGraph flag defaulting off.
 */
package com.mz.game.feature.assistant.runtime

data class ContextPolicy(
    val limitTokens: Int = 663552,
    val autoGraph: Boolean = false
)
