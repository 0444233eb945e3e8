/*
 * Holds one tutorial page: title, body text and an optional tip.
 */
package com.mz.game.feature.other

data class TutorialStep(
    val title: String,
    val body: String,
    val tip: String? = null,
)
