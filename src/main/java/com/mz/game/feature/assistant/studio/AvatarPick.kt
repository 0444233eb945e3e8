/*
 * Copies the content behind a picked URI into the ai_avatar folder on the IO dispatcher, then
 * shows the file's absolute path in Compose state and saves it in the onboarding store.
 */
package com.mz.game.feature.assistant.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    store: AiOnboardingStore,
    avatar: MutableState<String>,
) {
    val dest = withContext(Dispatchers.IO) {
        val src = AttachmentIo.copyUri(context, uri, "avatar", "avatar.bin")
        val dir = File(context.filesDir, "ai_avatar")
        dir.mkdirs()
        val out = File(dir, src.name)
        // overwrite = true lets a repeat pick with the same name replace the file rather than
        // throw.
        src.copyTo(out, overwrite = true)
        out
    }
    avatar.value = dest.absolutePath
    store.saveAvatarPath(avatar.value)
}
