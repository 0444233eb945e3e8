/*
 * Renders the game detail download button and routes each click by the current download status.
 * Nothing is drawn unless the game's review status is null or "approved". Otherwise a full-width
 * button shows the given label. A click launches the caller's suspend action for Completed or
 * Paused, or calls requestDownload for any other status. The button is disabled while the shared
 * loading flag is true. The state holders go to the actions, so the actions can change the game,
 * status and dialog flag that other composables read.
 */
package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.MemberPremiumColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type so an instance can stand in for a composable lambda.
 * Every input is fixed at construction, including game, which the visibility check reads instead
 * of displayGameState.
 */
internal class GameDetailDownloadButton(
    private val game: SoftwareDisplayItem,
    private val isMember: Boolean,
    private val downloadStatusState: MutableState<DownloadStatus?>,
    private val scope: CoroutineScope,
    private val displayGameState: MutableState<SoftwareDisplayItem>,
    private val isLoggedIn: Boolean,
    private val context: Context,
    private val downloadLoadingState: MutableState<Boolean>,
    private val showDownloadPathDialogState: MutableState<Boolean>,
    private val downloadButtonLabel: String,
    // The download actions come from the caller (the download step supplies them).
    private val completedDownloadAction: suspend (Context, MutableState<SoftwareDisplayItem>, Boolean, MutableState<Boolean>, MutableState<DownloadStatus?>) -> Unit,
    private val pausedDownloadAction: suspend (MutableState<SoftwareDisplayItem>, MutableState<DownloadStatus?>, Boolean, Context, MutableState<Boolean>) -> Unit,
    private val requestDownload: (Boolean, Context, MutableState<Boolean>) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only shown while the game is unreviewed or approved
        if (game.reviewStatus == null || game.reviewStatus == "approved") {
        // enabled reads downloadLoadingState.value during composition, so flipping it recomposes
        // the button. downloadStatusState is read only inside onClick, so a status change takes
        // effect at the next click.
        ElevatedButton(
            onClick = {
                when (downloadStatusState.value) {
                    // Only Completed and Paused have their own actions; null and every other
                    // status fall through to requestDownload.
                    DownloadStatus.Completed -> {
                        // onClick is not a coroutine, so the suspend action runs in scope and the
                        // click returns at once.
                        scope.launch {
                            completedDownloadAction(
                                context,
                                displayGameState,
                                isLoggedIn,
                                showDownloadPathDialogState,
                                downloadStatusState
                            )
                        }
                    }
                    DownloadStatus.Paused -> {
                        scope.launch {
                            // Arguments follow this action's own parameter order, which differs
                            // from completedDownloadAction.
                            pausedDownloadAction(
                                displayGameState,
                                downloadStatusState,
                                isLoggedIn,
                                context,
                                showDownloadPathDialogState
                            )
                        }
                    }
                    else -> requestDownload(isLoggedIn, context, showDownloadPathDialogState)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(56.dp),
            enabled = !downloadLoadingState.value,
            shape = RoundedCornerShape(16.dp),
            colors = if (isMember) {
                // Members get the gold container color with a fixed dark content color.
                ButtonDefaults.elevatedButtonColors(
                    containerColor = MemberPremiumColors.gold,
                    contentColor = Color(0xFF5C3D00)
                )
            } else {
                ButtonDefaults.elevatedButtonColors()
            }
        ) {
            Text(
                text = downloadButtonLabel,
                style = MaterialTheme.typography.titleMedium
            )
        }
        }
    }
}
