/*
 * Shows a nickname field and a save button that share caller-owned states for the text, the error
 * message and the saving flag. A tap launches a coroutine in the given scope that calls
 * authRepository.updateNickname. On success the returned user goes to persistUser and a toast
 * appears. On failure the error goes to showError, and the saving flag is reset afterwards in both
 * cases.
 */
package com.mz.game.feature.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 昵称编辑与保存逻辑：
 * 提交更新后同步本地用户状态并给出提示。
 */
@Composable
internal fun NicknameContent(
    nicknameState: MutableState<String>,
    scope: CoroutineScope,
    authRepository: AuthRepository,
    user: UserEntity,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    context: Context,
    errorMessageState: MutableState<String?>,
    savingNicknameState: MutableState<Boolean>
) {
    // Every edit clears the shown error, so a failure message disappears as soon as the user types
    // again.
    OutlinedTextField(
        value = nicknameState.value,
        onValueChange = {
            nicknameState.value = it
            errorMessageState.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = "新昵称") },
        placeholder = { Text(text = "请输入昵称") },
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )

    Button(
        onClick = {
            scope.launch {
                // Setting this flag before the request disables the button and switches its label
                // while the save runs.
                savingNicknameState.value = true
                errorMessageState.value = null

                // The text is trimmed, so " abc " is sent as "abc". The current user's password
                // goes with the request and is copied back into the returned user before that user
                // is handed to persistUser.
                authRepository.updateNickname(
                    nickname = nicknameState.value.trim(),
                    currentPassword = user.password
                ).onSuccess { updatedUser ->
                    persistUser(scope, userDao, onUserUpdated, updatedUser.copy(password = user.password))
                    Toast.makeText(context, "昵称已保存", Toast.LENGTH_SHORT).show()
                }.onFailure { throwable ->
                    showError(errorMessageState, throwable)
                }

                // This line is reached after either result branch, so the button is enabled again
                // on both success and failure.
                savingNicknameState.value = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingNicknameState.value,
        shape = RoundedCornerShape(16.dp)
    ) {
        Text(if (savingNicknameState.value) "保存中..." else "保存昵称")
    }
}
