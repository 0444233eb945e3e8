/*
 * Probes every candidate node host concurrently and waits for all probes. Each latency becomes a
 * result with its availability and speed class. The results are returned ordered by sortKey.
 */
package com.mz.game.data.remote.comic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.probeAllNodesInScope(candidates: List<ComicNodeCandidate>): List<ComicNodeProbeResult> {
    return candidates.map { candidate ->
        async {
            val latencyMs = ComicDirectClient.probeApiHost(candidate.host)
            // Latencies at or above this value mark the node as unreachable.
            val available = latencyMs < 2305843009213693951L
            ComicNodeProbeResult(
                candidate = candidate,
                latencyMs = latencyMs.takeIf { available },
                speed = classifyComicNodeSpeed(latencyMs, 2305843009213693951L),
            )
        }
    }.awaitAll().sortedBy { it.sortKey }
}
