/*
 * Shows the load-failure message with a retry button. The description uses errorMessage when it is
 * present and a generic try-later text when it is null.
 */
package com.mz.game.feature.other

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.composables.icons.lucide.CircleAlert
import com.composables.icons.lucide.Lucide
import com.mz.game.data.repository.ExternalResourceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun OtherTabRetryMessage(
    errorMessage: String?,
    scope: CoroutineScope,
    state: OtherTabState,
    repository: ExternalResourceRepository
) {
    OtherTabInlineMessage(
        icon = { Icon(imageVector = Lucide.CircleAlert, contentDescription = null) },
        title = "加载失败",
        description = errorMessage ?: "请稍后重试",
        actionText = "重试",
        onAction = {
            scope.launch {
                // This is launched on the caller's scope because reloadTabList suspends and
                // onAction is a plain callback.
                reloadTabList(state = state, repository = repository)
            }
        }
    )
}
