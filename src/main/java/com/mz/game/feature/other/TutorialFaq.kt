package com.mz.game.feature.other

/**
 * One question of the tutorial's FAQ with its answer.
 */
data class TutorialFaq(
    val question: String,
    val answer: String,
)
