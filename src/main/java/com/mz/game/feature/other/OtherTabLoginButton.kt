/*
 * Renders a login button that sends the entered hub credentials through the repository and, on
 * success, closes the login dialog, clears the password, marks the hub as logged in and updates
 * the session and list cache. The shared loginLoading flag disables the button and changes its
 * label while a request is in flight.
 */
package com.mz.game.feature.other

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.ExternalResourceRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Composable
internal fun OtherTabLoginButton(
    scope: CoroutineScope,
    repository: ExternalResourceRepository,
    selectedHubId: String,
    state: OtherTabState,
    selectedSortId: String,
    context: Context,
    loginLoading: MutableState<Boolean>,
    loginUserName: MutableState<String>,
    loginPassword: MutableState<String>,
    showLoginDialog: MutableState<Boolean>
) {
    // The button stays disabled while a login runs or while either field is blank, so a second tap
    // cannot start a duplicate request.
    TextButton(
        enabled = !loginLoading.value && loginUserName.value.isNotBlank() && loginPassword.value.isNotBlank(),
        onClick = {
            scope.launch {
                loginLoading.value = true
                try {
                    // The network call runs on the IO dispatcher and is abandoned after 30
                    // seconds; the catch below shows a timeout toast.
                    val result = withTimeout(30_000L) {
                        withContext(Dispatchers.IO) {
                            repository.loginHub(selectedHubId, loginUserName.value, loginPassword.value)
                        }
                    }
                    result.onSuccess {
                        showLoginDialog.value = false
                        loginPassword.value = ""
                        state.isHubLoggedIn = true
                        state.syncHubSession()
                        // The lambda supplies a new OtherListCache for the selected hub, sort and
                        // applied keyword.
                        state.updateCache(selectedHubId, selectedSortId, state.appliedKeyword) { OtherListCache() }
                    }
                    result.onFailure { err ->
                        showErrorToast(context, err, err.message ?: "登录失败")
                    }
                } catch (e: TimeoutCancellationException) {
                    showErrorToast(context, e, "登录超时，请稍后重试")
                } finally {
                    // Runs after success, failure, timeout or cancellation, so the button always
                    // becomes usable again.
                    loginLoading.value = false
                }
            }
        }
    ) {
        Text(if (loginLoading.value) "登录中…" else "登录")
    }
}
