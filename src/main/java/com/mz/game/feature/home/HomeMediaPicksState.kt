/*
 * Holds the home anime, comic and novel picks with loading and loaded flags. The lists default to
 * empty and the flags to false.
 */
package com.mz.game.feature.home

data class HomeMediaPicksState(
    val anime: List<HomeMediaPick.Anime> = emptyList(),
    val comics: List<HomeMediaPick.Comic> = emptyList(),
    val novels: List<HomeMediaPick.Novel> = emptyList(),
    val loading: Boolean = false,
    val loaded: Boolean = false,
)
