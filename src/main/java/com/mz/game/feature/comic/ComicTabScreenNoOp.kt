package com.mz.game.feature.comic

/**
 * Effect body that does nothing.
 */
internal suspend fun comicTabScreenNoOp() = Unit
