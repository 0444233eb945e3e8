/*
 * Loads candidate nodes from the remote host config and throws when the list is empty, with the
 * whole operation under one overall timeout.
 */
package com.mz.game.data.remote.comic

import kotlinx.coroutines.withTimeout

suspend fun fetchNodeCandidatesOnIo(forceRefresh: Boolean): List<ComicNodeCandidate> {
    val requestTimeoutMs = 4_000L
    val callTimeoutMs = requestTimeoutMs * 3L
    // The guard is 4000 * 3 + 6000 = 18000 ms, and exceeding it throws
    // TimeoutCancellationException. The other two values only feed this sum here.
    val guardTimeoutMs = callTimeoutMs + 6_000L
    return withTimeout(guardTimeoutMs) {
        val payload = ComicDirectClient.fetchRemoteHostConfigPayload(forceRefresh)
        val options = ComicDirectClient.listCandidateNodesFromPayload(payload)
        if (options.isEmpty()) {
            throw IllegalStateException("远程线路配置为空，请稍后重试")
        }
        options
    }
}
