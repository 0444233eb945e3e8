/*
 * A click handler that records which draft an icon pick is for, then opens the content picker for
 * any image type.
 */
package com.mz.game.feature.assistant.character

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiMarketDraftDto

internal class PickDraftIconAction(
    private val draft: AiMarketDraftDto,
    private val pickIcon: ManagedActivityResultLauncher<String, Uri?>,
    private val iconTarget: MutableState<AiMarketDraftDto?>,
) : () -> Unit {
    override fun invoke() {
        iconTarget.value = draft
        // iconTarget is set before launching because the result comes back as a bare Uri?, with no
        // link to the draft it belongs to.
        pickIcon.launch("image/*")
    }
}
