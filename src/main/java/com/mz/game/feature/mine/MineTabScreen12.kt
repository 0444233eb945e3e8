/*
 * Renders the save button of the bio dialog. Clicking it launches a coroutine in the caller's
 * scope that sends the draft bio and the user's stored password to updateBio. On success, the
 * returned user is persisted, handed to onUserUpdated, the dialog closes and a toast confirms. On
 * failure, an error toast is shown. savingBio brackets the request, disabling the button and
 * swapping its label meanwhile.
 */
package com.mz.game.feature.mine

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MineTabScreen12(
    user: UserEntity,
    authRepository: AuthRepository,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    bioDraft: MutableState<String>,
    savingBio: MutableState<Boolean>,
    showBioDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context
) {
    val repository = authRepository
    TextButton(
        enabled = !savingBio.value,
        onClick = {
            scope.launch {
                savingBio.value = true
                val bio = bioDraft.value
                val password = user.password
                val o1 = repository.updateBio(bio, password)
                // The UI is only updated here, so a failed save leaves the dialog open with the
                // draft intact.
                if (o1.isSuccess) {
                    val updated = o1.getOrThrow()
                    persistLoggedInUser(userDao, updated)
                    onUserUpdated(updated)
                    showBioDialog.value = false
                    Toast.makeText(context, "个性签名已更新", Toast.LENGTH_SHORT).show()
                }
                // exceptionOrNull is non-null only for a failed Result, so this and the success
                // branch never both fire.
                o1.exceptionOrNull()?.let { showErrorToast(context, it, "保存失败") }
                // Cleared after either outcome so the button becomes enabled again.
                savingBio.value = false
            }
        }
    ) {
        Text(if (savingBio.value) "保存中..." else "保存")
    }
}
