/*
 * Prepares a picked image as the draft's local avatar on the IO dispatcher.
 */
package com.mz.game.feature.assistant.character

import android.content.Context
import android.net.Uri
import com.mz.game.utils.ImageUploadPreparer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickCharacterAvatar(
    context: Context,
    uri: Uri,
    draft: CharacterDraft,
    onDraftChange: (CharacterDraft) -> Unit,
) {
    val avatar = withContext(Dispatchers.IO) {
        ImageUploadPreparer.prepareCharacterAvatar(context, uri)
    }
    // A null result from the preparer leaves the draft unchanged and reports nothing to the
    // caller.
    if (avatar != null) {
        onDraftChange(draft.copy(localAvatar = avatar.file))
    }
}
