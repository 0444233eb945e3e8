package com.mz.game.feature.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * 设置页顶栏标题。
 */
@Composable
internal fun SettingsTitle() {
    Text("软件设置")
}

/**
 * 密码分组：把设置页持有的状态交给 [PasswordChangeFields]，字段的读写都落回这些状态。
 */
@Composable
internal fun PasswordContent(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    userDao: UserDao,
    user: UserEntity,
    onRequireRelogin: (String) -> Unit,
    oldPassword: MutableState<String>,
    oldPasswordVisible: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    newPassword: MutableState<String>,
    newPasswordVisible: MutableState<Boolean>,
    confirmPassword: MutableState<String>,
    savingPassword: MutableState<Boolean>,
) {
    PasswordChangeFields(
        scope = scope,
        authRepository = authRepository,
        userDao = userDao,
        user = user,
        onRequireRelogin = onRequireRelogin,
        oldPassword = oldPassword.value,
        onOldPasswordChange = { oldPassword.value = it },
        oldPasswordVisible = oldPasswordVisible.value,
        onOldPasswordVisibleChange = { oldPasswordVisible.value = it },
        newPassword = newPassword.value,
        onNewPasswordChange = { newPassword.value = it },
        newPasswordVisible = newPasswordVisible.value,
        onNewPasswordVisibleChange = { newPasswordVisible.value = it },
        confirmPassword = confirmPassword.value,
        onConfirmPasswordChange = { confirmPassword.value = it },
        savingPassword = savingPassword.value,
        onSavingPasswordChange = { savingPassword.value = it },
        onPasswordErrorChange = { errorMessage.value = it },
    )
}
