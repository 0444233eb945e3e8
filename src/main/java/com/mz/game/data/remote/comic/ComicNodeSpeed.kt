package com.mz.game.data.remote.comic

/**
 * Probing comes first, then fastest to unavailable; reordering changes ordinal values.
 */
enum class ComicNodeSpeed {
    Probing,
    Fast,
    Medium,
    Slow,
    Unavailable,
}
