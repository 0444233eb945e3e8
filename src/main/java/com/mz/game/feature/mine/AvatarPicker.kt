/*
 * Uploads a picked avatar. The picked content is first copied into a cached Uri on the IO
 * dispatcher, then uploaded through uploadProfileImage with uploadAvatarFile as the upload block,
 * and the cached copy is deleted afterward. If a user comes back, it is persisted, passed to
 * onUserUpdated and confirmed with a toast. uploadingAvatar stays true for the whole run.
 */
package com.mz.game.feature.mine

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleAvatarPick(
    context: Context,
    userDao: UserDao,
    user: UserEntity,
    uri: Uri,
    authRepository: AuthRepository,
    onUserUpdated: (UserEntity) -> Unit,
    uploadingAvatar: MutableState<Boolean>
) {
    uploadingAvatar.value = true
    val stableUri = withContext(Dispatchers.IO) { cacheAvatarUri(context, uri) }
    // A null Uri means the picked content could not be cached. The flag is cleared before the
    // early return so the UI leaves the uploading state.
    if (stableUri == null) {
        uploadingAvatar.value = false
        Toast.makeText(context, "无法读取所选图片，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    val updatedUser = uploadProfileImage(
        context = context,
        imageUri = stableUri,
        cacheName = "avatar.jpg",
        uploadBlock = { file, mimeType, fileName ->
            uploadAvatarFile(authRepository, user, file, mimeType, fileName)
        }
    )
    uploadingAvatar.value = false
    // The cached copy is only needed for the upload; failures to delete it are ignored.
    runCatching { File(stableUri.path.orEmpty()).delete() }
    if (updatedUser != null) {
        persistLoggedInUser(userDao, updatedUser)
        onUserUpdated(updatedUser)
        Toast.makeText(context, "头像已更新", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "头像上传失败", Toast.LENGTH_SHORT).show()
    }
}
