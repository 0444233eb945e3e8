/*
 * Pairs a node's API host with the label shown for it.
 */
package com.mz.game.data.remote.comic

data class ComicNodeCandidate(
    val host: String,
    val label: String,
)
