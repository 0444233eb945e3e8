/*
 * Forwards the file, MIME type and name to AuthRepository.uploadAvatar with the user's stored
 * password as currentPassword, and returns that Result as it is.
 */
package com.mz.game.feature.mine

import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import java.io.File

internal suspend fun uploadAvatarFile(
    authRepository: AuthRepository,
    user: UserEntity,
    file: File,
    mimeType: String,
    fileName: String
): Result<UserEntity> {
    return authRepository.uploadAvatar(
        file = file,
        mimeType = mimeType,
        fileName = fileName,
        currentPassword = user.password
    )
}
