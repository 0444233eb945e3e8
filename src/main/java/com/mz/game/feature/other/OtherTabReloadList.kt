/*
 * Reloads the tab's list through reloadList, always passing forceRemote = true.
 */
package com.mz.game.feature.other

import com.mz.game.data.repository.ExternalResourceRepository

internal suspend fun reloadTabList(
    state: OtherTabState,
    repository: ExternalResourceRepository
) {
    reloadList(state = state, repository = repository, forceRemote = true)
}
