/*
 * Result of ThinkMarkup.split: joined reasoning text and trimmed visible remainder.
 */
package com.mz.game.feature.assistant.runtime

data class SplitThink(
    val thought: String,
    val visible: String,
)
