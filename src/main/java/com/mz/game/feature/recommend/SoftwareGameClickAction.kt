/*
 * Turns an id-taking click callback into a no-argument function that passes the captured item's
 * id.
 */
package com.mz.game.feature.recommend

import com.mz.game.domain.model.SoftwareDisplayItem

/** @see SoftwareCategoryBrowseScreen */
private class SoftwareGameClickAction(
    private val onGameClick: (String) -> Unit,
    private val game: SoftwareDisplayItem,
) : () -> Unit {
    operator override fun invoke() {
        onGameClick(game.id)
    }
}
