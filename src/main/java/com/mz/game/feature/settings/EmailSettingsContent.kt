/*
 * Renders the email-change section of settings: a new-email field, a digit-only code field beside
 * a send-code button, and a full-width save button. The caller owns every MutableState holder.
 * This function reads them through delegates and passes the same holders to sendEmailCode,
 * EmailCodeButtonContent, submitEmailChange and SaveEmailButtonLabel, so their writes show up here
 * on recomposition. Sending a code and saving are launched separately in the caller's scope, and
 * neither one waits for the other.
 */
package com.mz.game.feature.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun EmailSettingsContent(
    authRepository: AuthRepository,
    user: UserEntity,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    newEmailState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    errorMessageState: MutableState<String?>,
    emailCodeState: MutableState<String>,
    sendingEmailCodeState: MutableState<Boolean>,
    emailCountdownState: MutableIntState,
    savingEmailState: MutableState<Boolean>,
) {
    // Because these are delegates over the caller's holders, a write here, such as clearing
    // errorMessage, changes the shared value itself and is kept across recompositions of this
    // function.
    var newEmail by newEmailState
    var emailCode by emailCodeState
    var sendingEmailCode by sendingEmailCodeState
    var savingEmail by savingEmailState
    var emailCountdown by emailCountdownState
    var errorMessage by errorMessageState

    // Each edit also sets errorMessage to null, so an earlier validation or server message
    // disappears as soon as the address is retyped.
    OutlinedTextField(
        value = newEmail,
        onValueChange = {
            newEmail = it
            errorMessage = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = "新邮箱") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
        shape = RoundedCornerShape(16.dp)
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedTextField(
            value = emailCode,
            onValueChange = {
                // Input longer than six characters is ignored; only digits are kept
                if (it.length <= 6) {
                    // The length check runs on the raw input before filtering. Pasting "12a456"
                    // (six characters) stores "12456", while any seven-character input is dropped
                    // and the field keeps its previous value.
                    emailCode = it.filter(Char::isDigit)
                }
            },
            modifier = Modifier.weight(1f),
            label = { Text(text = "邮箱验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )
        // The local check only rejects blank text or text without '@', so "a@" passes and a
        // request is sent.
        OutlinedButton(
            onClick = {
                if (newEmail.isBlank() || !newEmail.contains("@")) {
                    errorMessage = "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u65b0\u90ae\u7bb1"
                    // Returning here skips scope.launch, so a failed check leaves the sending flag
                    // and the countdown untouched and the button stays enabled.
                    return@OutlinedButton
                }
                scope.launch {
                    // sendEmailCode sets the sending flag (button disabled, spinner shown) around the
                    // request and starts the 60 s countdown only on success; the button stays
                    // disabled until the countdown writes 0 back.
                    sendEmailCode(
                        authRepository,
                        sendingEmailCodeState,
                        errorMessageState,
                        newEmailState,
                        context,
                        emailCountdownState
                    )
                }
            },
            enabled = !sendingEmailCode && emailCountdown == 0,
            shape = RoundedCornerShape(16.dp)
        ) {
            // While a send is in flight the spinner replaces the label. Otherwise
            // EmailCodeButtonContent reads the same two holders that also drive this button's
            // enabled state.
            if (sendingEmailCode) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                EmailCodeButtonContent(sendingEmailCodeState, emailCountdownState)
            }
        }
    }
    // Only savingEmail disables this button, so a second tap during a save is blocked but empty
    // fields are still accepted.
    Button(
        onClick = {
            scope.launch {
                // Sends whatever email and code are in the fields at click time; this path does no
                // local checks. On success the server's user is stored and passed on, and only the
                // code is cleared; the new email stays in its field.
                submitEmailChange(
                    authRepository = authRepository,
                    user = user,
                    savingEmail = savingEmailState,
                    errorMessage = errorMessageState,
                    newEmail = newEmailState,
                    emailCode = emailCodeState,
                    context = context,
                    scope = scope,
                    userDao = userDao,
                    onUserUpdated = onUserUpdated,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingEmail,
        shape = RoundedCornerShape(16.dp)
    ) {
        if (savingEmail) {
            // The onPrimary colour matches the content colour of a filled Button, so the spinner
            // stays visible on the primary background.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            // Content is called with the label object as receiver. The object is created again on
            // every recomposition of this branch, because it is not remembered.
            with(SaveEmailButtonLabel(savingEmailState)) { Content() }
        }
    }
}
