package com.mz.game.feature.settings

import android.content.Context
import android.widget.Toast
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

/**
 * Every piece of state here is owned by the caller and passed in, so writes made here and in the
 * launched coroutines are what the caller sees and keeps.
 */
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
    // These delegates read and write the passed-in MutableState objects directly; they hold no
    // local copy.
    var newEmail by newEmailState
    var emailCode by emailCodeState
    var sendingEmailCode by sendingEmailCodeState
    var savingEmail by savingEmailState
    var emailCountdown by emailCountdownState
    var errorMessage by errorMessageState

    OutlinedTextField(
        value = newEmail,
        onValueChange = {
            newEmail = it
            errorMessage = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = "\u039d\u03ad\u03bf\u03c2 email") },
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
                    // The length check comes before filtering, so a seven-character paste is
                    // dropped whole even if it holds fewer digits; "12 345" (six characters)
                    // becomes "12345".
                    emailCode = it.filter(Char::isDigit)
                }
            },
            modifier = Modifier.weight(1f),
            label = { Text(text = "\u039a\u03c9\u03b4\u03b9\u03ba\u03cc\u03c2 email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = RoundedCornerShape(16.dp)
        )
        OutlinedButton(
            onClick = {
                if (newEmail.isBlank() || !newEmail.contains("@")) {
                    errorMessage = "\u8bf7\u8f93\u5165\u6709\u6548\u7684\u65b0\u90ae\u7bb1"
                    return@OutlinedButton
                }
                scope.launch {
                    // This flag disables the button and shows the spinner, so one request runs at
                    // a time.
                    sendingEmailCode = true
                    when (val response = authRepository.requestEmailChangeCodeForCurrentUser(newEmail)) {
                        is Result.Success -> {
                            errorMessage = null
                            // The button stays disabled until the countdown writes 0 back.
                            startEmailCountdown(context) { emailCountdown = it }
                        }
                        is Result.Error -> errorMessage = response.message
                        else -> Unit
                    }
                    // Cleared after success, error or any other result.
                    sendingEmailCode = false
                }
            },
            enabled = !sendingEmailCode && emailCountdown == 0,
            shape = RoundedCornerShape(16.dp)
        ) {
            if (sendingEmailCode) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text(text = if (emailCountdown > 0) "$emailCountdown\u03c2" else "\u0391\u03c0\u03bf\u03c3\u03c4\u03bf\u03bb\u03ae")
            }
        }
    }
    Button(
        onClick = {
            scope.launch {
                savingEmail = true
                // Sends whatever email and code are in the fields at click time; this path does no
                // local checks.
                val result = authRepository.updateEmailForCurrentUser(newEmail, emailCode)
                when (result) {
                    is Result.Success -> {
                        val updatedUser = user.copy(email = newEmail)
                        // The local user is written before the callback, so the caller gets the
                        // value that was stored.
                        userDao.insertUser(updatedUser)
                        onUserUpdated(updatedUser)
                        errorMessage = null
                        // Only the code is cleared; the new email stays in its field.
                        emailCode = ""
                        Toast.makeText(context, "Το email είναι σε εκκρεμότητα αποστολής", Toast.LENGTH_SHORT).show()
                    }
                    is Result.Error -> errorMessage = result.message
                    else -> Unit
                }
                savingEmail = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !savingEmail,
        shape = RoundedCornerShape(16.dp)
    ) {
        if (savingEmail) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text(text = "\u0395\u03bd\u03b7\u03bc\u03ad\u03c1\u03c9\u03c3\u03b7 email")
        }
    }
}
