/*
 * Pairs a probed node with its latency; a missing latency sorts last through sortKey.
 */
package com.mz.game.data.remote.comic

data class ComicNodeProbeResult(
    val candidate: ComicNodeCandidate,
    val latencyMs: Long?,
    val speed: ComicNodeSpeed,
) {
    val sortKey: Long
        get() = latencyMs ?: Long.MAX_VALUE
}
