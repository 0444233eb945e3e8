/*
 * Maps probed latency to a speed tier and gives each tier a Chinese display label.
 */
package com.mz.game.data.remote.comic

/** 延迟达到 probeFailed 视为不可用，其余按延迟分级。 */
fun classifyComicNodeSpeed(latencyMs: Long, probeFailed: Long): ComicNodeSpeed =
    when {
        // Example: 599 ms is Fast, 600 ms is Medium and 1400 ms is Slow. Passing
        // PROBE_FAILED_MARKER makes failed and timed-out probes Unavailable.
        latencyMs >= probeFailed -> ComicNodeSpeed.Unavailable
        latencyMs < 600L -> ComicNodeSpeed.Fast
        latencyMs < 1_400L -> ComicNodeSpeed.Medium
        else -> ComicNodeSpeed.Slow
    }

fun ComicNodeSpeed.displayLabel(): String =
    when (this) {
        ComicNodeSpeed.Probing -> "测速中"
        ComicNodeSpeed.Fast -> "快"
        ComicNodeSpeed.Medium -> "一般"
        ComicNodeSpeed.Slow -> "慢"
        ComicNodeSpeed.Unavailable -> "不可用"
    }
