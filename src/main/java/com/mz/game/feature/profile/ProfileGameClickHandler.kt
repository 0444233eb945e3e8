/*
 * Forwards game clicks, silently dropping ids that are empty or whitespace-only.
 */
package com.mz.game.feature.profile

internal class ProfileGameClickHandler(
    private val onGameClick: (String) -> Unit
) {
    operator fun invoke(softwareId: String) {
        if (softwareId.isNotBlank()) {
            onGameClick(softwareId)
        }
    }
}
