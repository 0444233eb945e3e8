/*
 * Builds the account settings screen, where a user edits their nickname, email and password in
 * separate cards. SettingsScreen keeps all input, loading and error values as remembered Compose
 * state. It hands those MutableState holders to NicknameContent, EmailSettingsContent and
 * PasswordContent, which share one coroutine scope and one error slot. An effect counts the email
 * code timer down once per second. showError writes a failure into the shared error slot,
 * persistUser saves an updated entity and then reports it upward, and SettingsSection wraps each
 * group in a titled card.
 */
package com.mz.game.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthException
import com.mz.game.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 用户设置主页面：昵称、邮箱、密码分组，每组独立保存。
 */
@Composable
fun SettingsScreen(
    user: UserEntity,
    authRepository: AuthRepository,
    userDao: UserDao,
    onBack: () -> Unit,
    onUserUpdated: (UserEntity) -> Unit,
    onRequireRelogin: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // LocalContext can only be read during composition, so it is read once here and passed down as
    // a plain value.
    val context = LocalContext.current
    // Coroutines launched through this scope, including those started by persistUser, are tied to
    // this composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // 各分组独立输入状态
    val nickname = remember(user.id) { mutableStateOf(user.nickname) }
    // Keyed on user.id: switching to another user resets the field to that user's email, while
    // recomposing for the same user keeps what was typed.
    val newEmail = remember(user.id) { mutableStateOf(user.email) }
    // Unlike nickname and email, this and the fields below have no key, so they keep their values
    // even if user.id changes.
    val emailCode = remember { mutableStateOf("") }
    // Seconds left before another code can be sent; 0 means no countdown is running.
    val emailCountdown = remember { mutableIntStateOf(0) }
    val sendingEmailCode = remember { mutableStateOf(false) }

    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val oldPasswordVisible = remember { mutableStateOf(false) }
    val newPasswordVisible = remember { mutableStateOf(false) }

    // 各分组加载状态
    val savingNickname = remember { mutableStateOf(false) }
    val savingEmail = remember { mutableStateOf(false) }
    val savingPassword = remember { mutableStateOf(false) }
    // One slot shared by all three groups, so a newer error from any group replaces an older one.
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // 验证码倒计时
    LaunchedEffect(emailCountdown.intValue) {
        // The effect is keyed on the count, so each decrement restarts it: set to 60, it waits one
        // second and writes 59, which relaunches it; at 0 this guard ends the chain.
        if (emailCountdown.intValue > 0) {
            delay(1000)
            emailCountdown.intValue -= 1
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { SettingsTitle() },
                navigationIcon = { SettingsScreenBackButton(onBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The username is shown read-only; no group edits it.
            Text(
                text = "账号：${user.username}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Shown above every section, and only while an error is set.
            errorMessage.value?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }

            SettingsSection(title = "昵称") {
                NicknameContent(
                    nicknameState = nickname,
                    scope = scope,
                    authRepository = authRepository,
                    user = user,
                    userDao = userDao,
                    onUserUpdated = onUserUpdated,
                    context = context,
                    errorMessageState = errorMessage,
                    savingNicknameState = savingNickname
                )
            }

            SettingsSection(title = "邮箱") {
                EmailSettingsContent(
                    newEmailState = newEmail,
                    scope = scope,
                    authRepository = authRepository,
                    user = user,
                    userDao = userDao,
                    onUserUpdated = onUserUpdated,
                    context = context,
                    errorMessageState = errorMessage,
                    emailCodeState = emailCode,
                    sendingEmailCodeState = sendingEmailCode,
                    emailCountdownState = emailCountdown,
                    savingEmailState = savingEmail
                )
            }

            SettingsSection(title = "密码") {
                // The password group gets onRequireRelogin instead of onUserUpdated and context,
                // so its success path ends in a re-login rather than an in-place update.
                PasswordContent(
                    scope = scope,
                    authRepository = authRepository,
                    userDao = userDao,
                    user = user,
                    onRequireRelogin = onRequireRelogin,
                    oldPassword = oldPassword,
                    oldPasswordVisible = oldPasswordVisible,
                    errorMessage = errorMessage,
                    newPassword = newPassword,
                    newPasswordVisible = newPasswordVisible,
                    confirmPassword = confirmPassword,
                    savingPassword = savingPassword
                )
            }

            // Leaves space after the last card at the end of the scrollable column.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

// ── 通用工具函数 ───────────────────────────────────────────────────────────

internal fun showError(errorMessage: MutableState<String?>, e: Throwable) {
    // Tries an AuthException's message first, then any throwable's message, and falls back to the
    // generic text "操作失败" when both are null.
    val message = (e as? AuthException)?.message ?: e.message ?: "操作失败"
    errorMessage.value = message
}

/**
 * Returns at once; saving and notifying happen later in a coroutine on the given scope.
 */
internal fun persistUser(
    scope: CoroutineScope,
    dao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    entity: UserEntity
) {
    scope.launch {
        // If this call throws, the coroutine ends before onUserUpdated, so the caller is never
        // told about an entity that failed to save.
        persistLoggedInUser(dao, entity)
        // Runs only after persistLoggedInUser has returned, so the caller learns of the change
        // after the save step.
        onUserUpdated(entity)
    }
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    // A full-width rounded card in the surface color, giving each group the same framing.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // Content goes into the same column as the title, spaced 12dp below it.
            content()
        }
    }
}
