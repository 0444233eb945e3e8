/*
 * Reloads the selected game once for a pending submission id, picking the fetch source by review
 * status. It clears the id after the attempt, whether the fetch succeeds or fails.
 */
package com.mz.game.feature.main

import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem

/** 若存在待刷新的投稿 id，则重新拉取数据并更新当前选中的游戏，随后清除该 id */
internal suspend fun refreshPendingSubmission(
    softwareRepository: SoftwareRepository,
    pendingSubmissionRefreshId: MutableState<String?>,
    selectedGame: MutableState<SoftwareDisplayItem?>,
) {
    val id = pendingSubmissionRefreshId.value
    if (id == null) return
    val item = selectedGame.value?.let { if (it.id == id) it else null }
    val currentStatus = item?.reviewStatus
    // A matching selection whose status is not approved fetches the editable submission. A
    // non-matching selection, a null status or approved fetches the public detail.
    val result = if (currentStatus != null && currentStatus != "approved") {
        softwareRepository.fetchSubmissionForEdit(id)
    } else {
        softwareRepository.fetchSoftwareDetail(id)
    }
    // Re-checks the selection after the suspending fetch, so a game switched meanwhile is not
    // overwritten.
    result.onSuccess { fetched ->
        if (selectedGame.value?.id == id) selectedGame.value = fetched
    }
    pendingSubmissionRefreshId.value = null
}
