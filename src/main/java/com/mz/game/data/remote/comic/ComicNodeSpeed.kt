package com.mz.game.data.remote.comic

/**
 * Probing comes first, then fastest to unavailable; reordering changes ordinal values.
 * Probing is never returned by classifyComicNodeSpeed.
 */
enum class ComicNodeSpeed {
    /** 该节点正在测速 */
    Probing,
    /** 快 */
    Fast,
    /** 一般 */
    Medium,
    /** 慢 */
    Slow,
    /** 不可用（无响应 / 超时） */
    Unavailable,
}
