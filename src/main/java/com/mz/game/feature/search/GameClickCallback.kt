/*
 * Wraps a game click handler as a no-argument function that passes the bound game's id when
 * invoked.
 */
package com.mz.game.feature.search

import com.mz.game.domain.model.SoftwareDisplayItem

internal class GameClickCallback(
    private val onGameClick: (String) -> Unit,
    private val game: SoftwareDisplayItem,
) : () -> Unit {
    override fun invoke() {
        clickGame()
    }

    fun clickGame() {
        onGameClick(game.id)
    }
}
