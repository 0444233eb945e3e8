/*
 * Navigation destinations as a sealed set: a hub, a detail keyed by id, a player carrying a stream
 * URL and video id, and a debug screen.
 */
package com.mz.game.feature.comic.aggregation

sealed interface DongmanNav {
    data object Hub : DongmanNav

    data class Detail(
        val id: Long,
        val title: String = "",
    ) : DongmanNav

    data class Player(
        val url: String,
        val title: String = "",
        val videoId: Long,
        val videoTitle: String = "",
    ) : DongmanNav

    data object Debug : DongmanNav
}
