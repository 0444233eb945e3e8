/*
 * Renders the old, new and confirm password fields plus a save button, and performs the password
 * change when the button is pressed. All field text, visibility flags, the saving flag and the
 * error message are owned by the caller and only read or reported back through callbacks here.
 * Saving checks the input locally, then calls the repository, and on success updates the stored
 * user row, logs out and asks the caller to force a fresh login.
 */
package com.mz.game.feature.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import com.mz.game.ui.component.passwordVisualTransformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own, so the caller must feed each callback's value back in as the matching
 * parameter on the next recomposition.
 */
@Composable
internal fun PasswordChangeFields(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    userDao: UserDao,
    user: UserEntity,
    onRequireRelogin: (String) -> Unit,
    oldPassword: String,
    onOldPasswordChange: (String) -> Unit,
    oldPasswordVisible: Boolean,
    onOldPasswordVisibleChange: (Boolean) -> Unit,
    newPassword: String,
    onNewPasswordChange: (String) -> Unit,
    newPasswordVisible: Boolean,
    onNewPasswordVisibleChange: (Boolean) -> Unit,
    confirmPassword: String,
    onConfirmPasswordChange: (String) -> Unit,
    savingPassword: Boolean,
    onSavingPasswordChange: (Boolean) -> Unit,
    onPasswordErrorChange: (String?) -> Unit
) {
    // The keys include the three field texts, so the save lambda is rebuilt whenever they change
    // and always checks the text currently shown.
    val onSave: () -> Unit = remember(scope, authRepository, userDao, user, onRequireRelogin, oldPassword, newPassword, confirmPassword) { {
        // Only the first failing check reports an error, and no network call starts until all
        // three checks pass.
        if (oldPassword.isBlank() || newPassword.isBlank()) {
            onPasswordErrorChange("请填写原密码和新密码")
        } else if (newPassword.length < 6) {
            onPasswordErrorChange("新密码至少需要 6 位")
        } else if (newPassword != confirmPassword) {
            onPasswordErrorChange("两次输入的新密码不一致")
        } else {
            // Runs in the caller's scope, so the request lasts as long as that scope and not just
            // this composition.
            scope.launch {
                // Setting the saving flag first disables the button, which keeps a second tap from
                // starting a parallel change.
                onSavingPasswordChange(true)
                // Clears any earlier error so a stale message isn't shown while the request runs.
                onPasswordErrorChange(null)
                // changePassword already returns a Result, so a server refusal lands in onFailure.
                authRepository.changePassword(oldPassword, newPassword).onSuccess {
                    // The local user row is rewritten only after the repository change succeeds,
                    // storing the new password as the rest of the app stores it.
                    userDao.insertUser(
                        user.copy(
                            password = newPassword,
                            lastLoginAt = System.currentTimeMillis()
                        )
                    )
                    // Only after the local row is rewritten does the session end, the flag reset
                    // and the fields clear, and the relogin message goes to the caller last.
                    authRepository.logout()
                    onSavingPasswordChange(false)
                    onPasswordErrorChange(null)
                    onOldPasswordChange("")
                    onNewPasswordChange("")
                    onConfirmPasswordChange("")
                    onRequireRelogin("密码已更新，请重新登录")
                }.onFailure {
                    // The saving flag is reset on failure too, so the button is enabled again for
                    // a retry.
                    onSavingPasswordChange(false)
                    // Shows the exception's own message when there is one, otherwise a generic
                    // failure text.
                    onPasswordErrorChange(it.message ?: "密码更新失败，请重试")
                }
            }
        }
    } }
    OutlinedTextField(
        value = oldPassword,
        onValueChange = {
            onOldPasswordChange(it)
            onPasswordErrorChange(null)
        },
        label = { Text("原密码") },
        trailingIcon = {
            IconButton(onClick = { onOldPasswordVisibleChange(!oldPasswordVisible) }) {
                // The icon shows the action the tap will perform, hide when the text is visible
                // and show when it is masked.
                Icon(
                    imageVector = if (oldPasswordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = passwordVisualTransformation(passwordVisible = oldPasswordVisible),
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
    OutlinedTextField(
        value = newPassword,
        onValueChange = {
            onNewPasswordChange(it)
            onPasswordErrorChange(null)
        },
        label = { Text("新密码") },
        trailingIcon = {
            IconButton(onClick = { onNewPasswordVisibleChange(!newPasswordVisible) }) {
                Icon(
                    imageVector = if (newPasswordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = passwordVisualTransformation(passwordVisible = newPasswordVisible),
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
    // Unlike the other two fields, this one has no visibility toggle and is always masked.
    OutlinedTextField(
        value = confirmPassword,
        onValueChange = {
            onConfirmPasswordChange(it)
            onPasswordErrorChange(null)
        },
        label = { Text("确认新密码") },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
    // The label switches to an in-progress text while saving, matching the disabled state.
    Button(onClick = onSave, modifier = Modifier.fillMaxWidth(), enabled = !savingPassword, shape = RoundedCornerShape(16.dp)) { Text(if (savingPassword) "更新中..." else "保存新密码") }
}
