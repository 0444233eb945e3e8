/*
 * Renders a stateless forgot-password form with an email field, a verification-code row with a
 * send button, new and confirm password fields, an optional error line, a reset button and a link
 * back to login. Every field value, loading flag, the countdown and the error come from
 * ForgotPasswordUiState, and every edit or click goes out through a callback, so the caller owns
 * the state and decides what each action does. Only the two password-visibility toggles are held
 * locally. ForgotPasswordScreen works out the enabled flags once and hands them to
 * VerificationCodeInput, which picks a stacked or side-by-side layout from the compact-width flag.
 * ForgotPasswordHeader draws the logo and titles above the form.
 */
package com.mz.game.feature.forgotpassword

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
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

/**
 * Fields and buttons use separate shape values even though both are 16 dp, so either one can be
 * restyled without changing the other.
 */
private val ForgotPasswordFieldShape = RoundedCornerShape(16.dp)
private val ForgotPasswordButtonShape = RoundedCornerShape(16.dp)

/**
 * Draws the whole form and forwards each user action to its callback without changing uiState
 * itself. The caller must feed the updated state back in for typed text to appear.
 */
@Composable
fun ForgotPasswordScreen(
    uiState: ForgotPasswordUiState,
    onEmailChange: (String) -> Unit,
    onVerificationCodeChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSendVerificationCodeClick: () -> Unit,
    onResetPasswordClick: () -> Unit,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    val info = rememberCompactScreen()
    // The visibility flags use plain remember, so they survive recomposition but reset to hidden
    // after a configuration change or when the screen leaves composition.
    var passwordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    // One loading flag drives every field, the reset button and both visibility toggles. Only the
    // send-code button and the back-to-login link have other rules.
    val busy = uiState.isLoading
    val fieldsEnabled = !busy
    // The send button needs three conditions. With isLoading false, isSendingCode false and
    // countdownSeconds 0 it is enabled, but a countdown of 42 keeps it disabled even when nothing
    // is loading.
    val canSendCode = !busy && !uiState.isSendingCode && uiState.countdownSeconds == 0

    Box(modifier = modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The safe-drawing and IME padding come before verticalScroll, so the scrollable
            // viewport stops above the system bars and keyboard. This lets the user scroll the
            // lower fields into view while typing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding()
                    .verticalScroll(scroll),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = horizontalScreenPadding(info), vertical = verticalScreenPadding(info)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The header emits its children straight into this Column, so the Column's
                    // centered horizontal alignment also centers the logo and titles.
                    ForgotPasswordHeader(info = info)
                    Spacer(modifier = Modifier.height(formTopSpacing(info)))

                    // ImeAction.Next uses the default focus move, which takes the cursor on to the
                    // verification-code field.
                    OutlinedTextField(
                        value = uiState.email,
                        onValueChange = onEmailChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = fieldsEnabled,
                        label = { Text("邮箱") },
                        leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                        singleLine = true,
                        shape = ForgotPasswordFieldShape,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                    )

                    Spacer(modifier = Modifier.height(fieldSpacing(info)))

                    // Two separate flags go down to this input. The code field is disabled only
                    // while loading, while the send button is also disabled during sending and
                    // during the countdown.
                    VerificationCodeInput(
                        verificationCode = uiState.verificationCode,
                        countdownSeconds = uiState.countdownSeconds,
                        isSendingCode = uiState.isSendingCode,
                        enabled = fieldsEnabled,
                        canSendCode = canSendCode,
                        compact = info,
                        onVerificationCodeChange = onVerificationCodeChange,
                        onSendVerificationCodeClick = onSendVerificationCodeClick,
                    )

                    Spacer(modifier = Modifier.height(fieldSpacing(info)))

                    // The trailing toggle flips only local state. passwordVisualTransformation
                    // then switches the displayed text between masked and plain.
                    OutlinedTextField(
                        value = uiState.password,
                        onValueChange = onPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = fieldsEnabled,
                        label = { Text("新密码") },
                        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                        singleLine = true,
                        shape = ForgotPasswordFieldShape,
                        visualTransformation = passwordVisualTransformation(passwordVisible),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                        ),
                        trailingIcon = {
                            PasswordVisibilityIconButton(
                                passwordVisible = passwordVisible,
                                enabled = fieldsEnabled,
                                onToggle = { passwordVisible = !passwordVisible },
                            )
                        },
                    )

                    Spacer(modifier = Modifier.height(fieldSpacing(info)))

                    OutlinedTextField(
                        value = uiState.confirmPassword,
                        onValueChange = onConfirmPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = fieldsEnabled,
                        label = { Text("确认新密码") },
                        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                        singleLine = true,
                        shape = ForgotPasswordFieldShape,
                        visualTransformation = passwordVisualTransformation(confirmPasswordVisible),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                if (fieldsEnabled) {
                                    // The fieldsEnabled guard stops the keyboard's Done key from
                                    // starting a second reset while one is already loading,
                                    // matching the disabled state of the reset button.
                                    onResetPasswordClick()
                                }
                            },
                        ),
                        trailingIcon = {
                            PasswordVisibilityIconButton(
                                passwordVisible = confirmPasswordVisible,
                                enabled = fieldsEnabled,
                                onToggle = { confirmPasswordVisible = !confirmPasswordVisible },
                            )
                        },
                    )

                    // The error line and its spacer appear only when errorMessage is non-null. An
                    // empty string would still add the 8 dp gap and a blank line.
                    if (uiState.errorMessage != null) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = uiState.errorMessage,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    Spacer(modifier = Modifier.height(sectionSpacing(info)))

                    // The fixed 52 dp height keeps the button the same size when its label is
                    // swapped for the 24 dp spinner.
                    Button(
                        onClick = onResetPasswordClick,
                        enabled = fieldsEnabled,
                        shape = ForgotPasswordButtonShape,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                    ) {
                        // The spinner uses onPrimary so it contrasts with the filled button's
                        // primary background.
                        if (uiState.isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                text = "重置密码",
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(fieldSpacing(info)))

                    // This link has no enabled condition, so the user can still leave the screen
                    // while a reset is loading.
                    TextButton(onClick = onNavigateToLogin) {
                        Text(
                            text = "返回登录",
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 验证码输入区域。
 * 窄屏：验证码输入框全宽在上方，发送按钮全宽放在下方；宽屏：验证码输入框占剩余宽度，发送按钮贴在右侧紧凑自适应。
 */
@Composable
private fun VerificationCodeInput(
    verificationCode: String,
    countdownSeconds: Int,
    isSendingCode: Boolean,
    enabled: Boolean,
    canSendCode: Boolean,
    compact: CompactScreenInfo,
    onVerificationCodeChange: (String) -> Unit,
    onSendVerificationCodeClick: () -> Unit,
) {
    // The countdown takes priority over the width rules. A countdown of 30 shows "30s" in both
    // layouts. At zero, compact width gets the short label and wider screens get the full label.
    val buttonText = when {
        countdownSeconds > 0 -> "${countdownSeconds}s"
        compact.isCompactWidth -> "发送"
        else -> "发送验证码"
    }

    // The button is built once as a lambda and called from either layout branch, so both layouts
    // share the same click, enabled and content logic.
    val sendButton = @Composable {
        OutlinedButton(
            onClick = onSendVerificationCodeClick,
            enabled = canSendCode,
            shape = ForgotPasswordButtonShape,
            modifier = Modifier.then(
                if (compact.isCompactWidth) {
                    // When stacked, the button spans the full width under the field, matching the
                    // field's width.
                    Modifier.fillMaxWidth()
                } else {
                    // Beside the field, the fixed 56 dp height lines up the button with the
                    // outlined text field's 56 dp minimum height, and its width stays at its
                    // content size.
                    Modifier.height(56.dp)
                },
            ),
        ) {
            // A spinner replaces the label while a send is in progress. canSendCode is false
            // during that time, so the button is also disabled.
            if (isSendingCode) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(text = buttonText, style = MaterialTheme.typography.labelMedium)
            }
        }
    }

    // The field takes its modifier from the caller because Modifier.weight exists only inside a
    // RowScope. The wide branch can pass weight while the compact branch passes fillMaxWidth.
    val textField = @Composable { fieldModifier: Modifier ->
        OutlinedTextField(
            value = verificationCode,
            onValueChange = onVerificationCodeChange,
            modifier = fieldModifier,
            enabled = enabled,
            label = { Text("验证码") },
            singleLine = true,
            shape = ForgotPasswordFieldShape,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(
                onNext = { defaultKeyboardAction(ImeAction.Next) },
            ),
        )
    }

    // The same compact-width flag also chose the short button label above, so the label and the
    // layout always change together.
    if (compact.isCompactWidth) {
        // 窄屏：垂直布局，发送按钮全宽
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            textField(Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            sendButton()
        }
    } else {
        // 宽屏：水平布局，发送按钮紧凑自适应宽度
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The 1f weight gives the field all the width left over after the 8 dp spacer and the
            // button's own content width.
            textField(Modifier.weight(1f))
            Spacer(modifier = Modifier.width(8.dp))
            sendButton()
        }
    }
}

/**
 * The header has no layout container of its own, so it must be called inside a Column for the
 * logo, spacers and texts to stack vertically.
 */
@Composable
private fun ForgotPasswordHeader(info: CompactScreenInfo) {
    // The logo size and the gap below it both scale with the compact-screen info, the same values
    // the form's padding and spacing use.
    AuthHeaderLogo(size = headerLogoSize(info))
    Spacer(modifier = Modifier.height(headerTitleSpacing(info)))
    Text(
        text = "忘记密码",
        style = MaterialTheme.typography.headlineSmall.copy(
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
        ),
        textAlign = TextAlign.Center,
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        text = "通过邮箱验证码重置密码",
        style = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
        ),
        textAlign = TextAlign.Center,
    )
}

@Preview(name = "ForgotPassword", showBackground = true, widthDp = 360)
@Composable
private fun ForgotPasswordScreenPreview() {
    // The preview fixes the width at 360 dp and uses a countdown of zero, so the send button shows
    // its label rather than a seconds count.
    CommunityTheme(true, false) {
        ForgotPasswordScreen(
            uiState = ForgotPasswordUiState(
                email = "user@example.com",
                countdownSeconds = 0,
            ),
            onEmailChange = {},
            onVerificationCodeChange = {},
            onPasswordChange = {},
            onConfirmPasswordChange = {},
            onSendVerificationCodeClick = {},
            onResetPasswordClick = {},
            onNavigateToLogin = {},
        )
    }
}
