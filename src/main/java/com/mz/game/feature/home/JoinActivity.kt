/*
 * Joins an activity through the repository while a shared state holder marks it as in progress,
 * then reports the outcome with toasts. On success it also refreshes the home extras and clears
 * the detail activity.
 */
package com.mz.game.feature.home

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.ActivityDto
import com.mz.game.data.repository.ActivityRepository
import com.mz.game.utils.showErrorToast

internal suspend fun joinActivity(
    activity: ActivityDto,
    activityRepository: ActivityRepository,
    joiningActivityId: MutableState<String?>,
    context: Context,
    state: HomeTabState,
    detailActivity: MutableState<ActivityDto?>
) {
    // Set before the request and reset to null afterwards, whether the join succeeded or failed.
    joiningActivityId.value = activity.id
    val result = activityRepository.joinActivity(activity.id)
    if (result.isSuccess) {
        Toast.makeText(context, result.getOrThrow(), Toast.LENGTH_SHORT).show()
        state.refreshExtras(context)
        // Clearing the detail holder drops the selected activity once the join succeeds.
        detailActivity.value = null
    }
    result.exceptionOrNull()?.let { showErrorToast(context, it, "参与失败") }
    joiningActivityId.value = null
}
