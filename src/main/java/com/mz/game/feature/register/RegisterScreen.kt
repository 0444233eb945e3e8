/*
 * Renders the registration form as a stateless composable. Every field value, the loading and
 * sending flags, the countdown and any error arrive through RegisterUiState, and every edit or
 * click leaves through a callback, so the screen never changes that state itself. Only the two
 * password-visibility toggles are held locally. One CompactScreenInfo value, read once at the top,
 * sets the spacing, the header size, whether the username hint appears, and whether the
 * verification-code field and its button sit side by side or stacked. Submission can come from the
 * register button or from the keyboard's Done action on the code field, and both call
 * onRegisterClick.
 */
package com.mz.game.feature.register

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.mz.game.ui.component.AuthHeaderLogo
import com.mz.game.ui.component.PasswordVisibilityIconButton
import com.mz.game.ui.component.passwordVisualTransformation
import com.mz.game.ui.layout.CompactScreenInfo
import com.mz.game.ui.layout.fieldSpacing
import com.mz.game.ui.layout.formTopSpacing
import com.mz.game.ui.layout.headerLogoSize
import com.mz.game.ui.layout.headerTitleSpacing
import com.mz.game.ui.layout.horizontalScreenPadding
import com.mz.game.ui.layout.rememberCompactScreen
import com.mz.game.ui.layout.sectionSpacing
import com.mz.game.ui.layout.verticalScreenPadding
import com.mz.game.ui.theme.CommunityTheme
import com.mz.game.ui.util.filterAlphanumericInput

/**
 * Kept apart from RegisterButtonShape, though both are 16dp, so the corners of text fields and of
 * buttons can change independently.
 */
private val RegisterFieldShape = RoundedCornerShape(16.dp)

private val RegisterButtonShape = RoundedCornerShape(16.dp)

/**
 * Lays out the header, the five inputs, an optional error line, the register button and the login
 * link in one scrolling column. It holds no form data, so a caller must feed each callback's
 * result back into registerUiState, or typed text will not appear.
 */
@Suppress("LongMethod")
@Composable
fun RegisterScreen(
    registerUiState: RegisterUiState,
    onEmailChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onVerificationCodeChange: (String) -> Unit,
    onSendVerificationCodeClick: () -> Unit,
    onRegisterClick: () -> Unit,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    // Passed to every spacing and padding helper below, so one screen-size reading decides the
    // whole layout for this composition.
    val compact = rememberCompactScreen()

    // Uses remember rather than rememberSaveable, so both flags reset to hidden after a
    // configuration change. Each password field has its own flag, so revealing one does not reveal
    // the other.
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }

    // Only isLoading locks the text fields and the register button. isSendingCode leaves the form
    // editable and affects only the send button.
    val isInputEnabled = !registerUiState.isLoading
    // The code can only be requested when idle and no countdown is running
    val canSendVerificationCode =
        !registerUiState.isLoading && !registerUiState.isSendingCode && registerUiState.countdownSeconds == 0

    Box(modifier = modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The inset padding comes before verticalScroll, so the scroll viewport shrinks when
            // the keyboard opens and the lower fields can still be scrolled into view. imePadding
            // follows safeDrawing, and Compose insets that an outer modifier has already consumed
            // are not added a second time.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding()
                    .verticalScroll(scrollState),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = horizontalScreenPadding(compact),
                            vertical = verticalScreenPadding(compact),
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // RegisterHeader emits its logo and texts straight into this Column, so they
                    // pick up its centre alignment.
                    RegisterHeader(compact = compact)

                    Spacer(Modifier.height(formTopSpacing(compact)))

                    // 邮箱输入框
                    OutlinedTextField(
                        value = registerUiState.email,
                        onValueChange = onEmailChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = { Text("邮箱") },
                        leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                        shape = RegisterFieldShape,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )

                    // The username field below sends each edit through filterAlphanumericInput
                    // before calling onUsernameChange, so the state holder only receives the
                    // filtered text, which matches the hint shown under the field.
                    Spacer(Modifier.height(fieldSpacing(compact)))

                    // 用户名输入框
                    OutlinedTextField(
                        value = registerUiState.username,
                        onValueChange = { onUsernameChange(filterAlphanumericInput(it)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = { Text("用户名") },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        supportingText = if (!compact.isCompactHeight) {
                            { Text("仅支持字母和数字") }
                        } else {
                            // Null drops the supporting-text slot entirely, so compact-height
                            // screens reserve no room for the hint.
                            null
                        },
                        shape = RegisterFieldShape,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )

                    // Toggling passwordVisible only swaps the visual transformation on the next
                    // recomposition. The stored password value is the same either way.
                    Spacer(Modifier.height(fieldSpacing(compact)))

                    // 密码输入框
                    OutlinedTextField(
                        value = registerUiState.password,
                        onValueChange = onPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = { Text("密码") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        shape = RegisterFieldShape,
                        visualTransformation = passwordVisualTransformation(passwordVisible),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                        trailingIcon = {
                            PasswordVisibilityIconButton(
                                passwordVisible = passwordVisible,
                                onToggle = { passwordVisible = !passwordVisible },
                                enabled = isInputEnabled,
                            )
                        },
                        singleLine = true,
                    )

                    // ImeAction.Next on the confirm field moves focus on to the verification-code
                    // field, whose Done action submits the form.
                    Spacer(Modifier.height(fieldSpacing(compact)))

                    // 确认密码输入框
                    OutlinedTextField(
                        value = registerUiState.confirmPassword,
                        onValueChange = onConfirmPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = { Text("确认密码") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        shape = RegisterFieldShape,
                        visualTransformation = passwordVisualTransformation(confirmPasswordVisible),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                        trailingIcon = {
                            PasswordVisibilityIconButton(
                                passwordVisible = confirmPasswordVisible,
                                onToggle = { confirmPasswordVisible = !confirmPasswordVisible },
                                enabled = isInputEnabled,
                            )
                        },
                        singleLine = true,
                    )

                    Spacer(Modifier.height(fieldSpacing(compact)))

                    // Field enablement and send-button enablement go in as two separate flags.
                    // While a countdown runs, the code can still be typed but another code cannot
                    // be requested.
                    VerificationCodeInput(
                        verificationCode = registerUiState.verificationCode,
                        countdownSeconds = registerUiState.countdownSeconds,
                        isSendingCode = registerUiState.isSendingCode,
                        isEnabled = isInputEnabled,
                        isSendEnabled = canSendVerificationCode,
                        compact = compact,
                        onVerificationCodeChange = onVerificationCodeChange,
                        onSendClick = onSendVerificationCodeClick,
                        onDoneClick = onRegisterClick,
                    )

                    // The spacer sits inside let, so no gap is added when errorMessage is null.
                    registerUiState.errorMessage?.let { message ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(Modifier.height(sectionSpacing(compact)))

                    // The button calls onRegisterClick with no checks of its own. Any validation,
                    // such as whether the two passwords match, is up to the caller and is reported
                    // back through errorMessage.
                    Button(
                        onClick = onRegisterClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = isInputEnabled,
                        shape = RegisterButtonShape,
                    ) {
                        // Whenever isLoading is true the button is also disabled, since enabled is
                        // isInputEnabled, so this spinner is only ever seen on a disabled button.
                        if (registerUiState.isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            Text("注册", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        }
                    }

                    Spacer(Modifier.height(fieldSpacing(compact)))

                    // This button is not tied to isInputEnabled, so it stays clickable during a
                    // registration request.
                    TextButton(onClick = onNavigateToLogin) {
                        Text(
                            text = buildAnnotatedString {
                                // Builds a two-span label. Both spans are monospace, and only the
                                // second is drawn in the primary colour and semibold, so it reads
                                // as the link.
                                withStyle(
                                    SpanStyle(
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                ) {
                                    append("已有账号？")
                                }
                                withStyle(
                                    SpanStyle(
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                ) {
                                    append("登录")
                                }
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun VerificationCodeInput(
    verificationCode: String,
    countdownSeconds: Int,
    isSendingCode: Boolean,
    isEnabled: Boolean,
    isSendEnabled: Boolean,
    compact: CompactScreenInfo,
    onVerificationCodeChange: (String) -> Unit,
    onSendClick: () -> Unit,
    onDoneClick: () -> Unit,
) {
    // Branches are checked in order, so a running countdown wins over the width-based label. With
    // countdownSeconds = 60 the label is "60s" on any width, and with 0 on a compact-width screen
    // it is the short label.
    val sendButtonText = when {
        countdownSeconds > 0 -> "${countdownSeconds}s"
        compact.isCompactWidth -> "发送"
        else -> "发送验证码"
    }
    // The button and the field are held as composable lambdas so both branches below can place the
    // same content without repeating it.
    val sendButton: @Composable () -> Unit = {
        OutlinedButton(
            onClick = onSendClick,
            enabled = isSendEnabled,
            modifier = Modifier.then(
                if (compact.isCompactWidth) Modifier.fillMaxWidth() else Modifier.height(56.dp),
            ),
            shape = RegisterButtonShape,
        ) {
            // isSendingCode takes priority over the label text, so the spinner shows even if a
            // countdown value is also set.
            if (isSendingCode) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(sendButtonText, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
    // Takes its Modifier from the caller because Row.weight only exists inside a RowScope, and the
    // stacked layout needs fillMaxWidth instead.
    val field: @Composable (Modifier) -> Unit = { fieldModifier ->
        OutlinedTextField(
            value = verificationCode,
            onValueChange = onVerificationCodeChange,
            modifier = fieldModifier,
            enabled = isEnabled,
            label = { Text("验证码") },
            shape = RegisterFieldShape,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDoneClick() }),
            singleLine = true,
        )
    }
    // Narrow screens stack the field above the button, wider ones place them side by side
    if (compact.isCompactWidth) {
        // Alignment.Start only matters if the field or button is narrower than the column; both
        // are given full width here.
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            field(Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            sendButton()
        }
    } else {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the field whatever width the send button and the 8dp gap leave
            // over.
            field(Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            sendButton()
        }
    }
}

@Composable
private fun RegisterHeader(compact: CompactScreenInfo) {
    // Has no layout of its own, so its children stack inside whichever Column calls it.
    AuthHeaderLogo(size = headerLogoSize(compact))
    Spacer(Modifier.height(headerTitleSpacing(compact)))
    Text(
        text = "萌宅社区",
        style = MaterialTheme.typography.titleLarge.copy(
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        ),
        textAlign = TextAlign.Center,
    )
    // The gap between title and subtitle shrinks from 8dp to 4dp on compact-height screens, to
    // save vertical space.
    Spacer(Modifier.height(if (compact.isCompactHeight) 4.dp else 8.dp))
    Text(
        text = "加入我们，一起维护",
        style = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
        ),
        textAlign = TextAlign.Center,
    )
}

@Preview
@Composable
private fun RegisterScreenCompactPreview() {
    // Shows the default, empty RegisterUiState in the dark theme. dynamicColor = false keeps
    // preview colours independent of the device wallpaper.
    CommunityTheme(darkTheme = true, dynamicColor = false) {
        RegisterScreen(
            registerUiState = RegisterUiState(),
            onEmailChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onConfirmPasswordChange = {},
            onVerificationCodeChange = {},
            onSendVerificationCodeClick = {},
            onRegisterClick = {},
            onNavigateToLogin = {},
        )
    }
}

@Preview
@Composable
private fun RegisterScreenLightPreview() {
    // Shows the same default state in the light theme, for side-by-side comparison with the dark
    // preview.
    CommunityTheme(darkTheme = false, dynamicColor = false) {
        RegisterScreen(
            registerUiState = RegisterUiState(),
            onEmailChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onConfirmPasswordChange = {},
            onVerificationCodeChange = {},
            onSendVerificationCodeClick = {},
            onRegisterClick = {},
            onNavigateToLogin = {},
        )
    }
}

@Preview
@Composable
private fun RegisterScreenCountdownPreview() {
    CommunityTheme(darkTheme = true, dynamicColor = false) {
        // countdownSeconds = 60 makes canSendVerificationCode false, so this preview shows a
        // disabled send button with the "60s" label.
        RegisterScreen(
            registerUiState = RegisterUiState(countdownSeconds = 60),
            onEmailChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onConfirmPasswordChange = {},
            onVerificationCodeChange = {},
            onSendVerificationCodeClick = {},
            onRegisterClick = {},
            onNavigateToLogin = {},
        )
    }
}

@Preview
@Composable
private fun RegisterScreenErrorPreview() {
    CommunityTheme(darkTheme = true, dynamicColor = false) {
        // A non-null errorMessage brings in the 8dp spacer and the centred error text between the
        // code field and the register button.
        RegisterScreen(
            registerUiState = RegisterUiState(errorMessage = "两次输入的密码不一致"),
            onEmailChange = {},
            onUsernameChange = {},
            onPasswordChange = {},
            onConfirmPasswordChange = {},
            onVerificationCodeChange = {},
            onSendVerificationCodeClick = {},
            onRegisterClick = {},
            onNavigateToLogin = {},
        )
    }
}
