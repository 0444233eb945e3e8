package com.mz.game.feature.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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

private val LoginFieldShape = RoundedCornerShape(16.dp)

private val LoginButtonShape = RoundedCornerShape(16.dp)

/**
 * 登录页：用户名或邮箱 + 密码，链接到注册与找回密码。
 * 错误信息显示在表单下方；被封禁时（[LoginUiState.isBanned]）改为弹窗显示同一条信息（含封禁原因与解封时间）。
 */
@Composable
fun LoginScreen(
    uiState: LoginUiState,
    onAccountChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLoginClick: () -> Unit,
    onRegisterClick: () -> Unit,
    onForgotPasswordClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    val compact = rememberCompactScreen()
    var passwordVisible by remember { mutableStateOf(false) }
    // Re-keyed on isBanned, so each new ban opens the dialog again after it was closed.
    var banDialogVisible by remember(uiState.isBanned) { mutableStateOf(uiState.isBanned) }
    val isInputEnabled = !uiState.isLoading

    Box(modifier = modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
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
                    LoginHeader(compact = compact)

                    Spacer(Modifier.height(formTopSpacing(compact)))

                    // 账号输入框（用户名或邮箱）
                    OutlinedTextField(
                        value = uiState.account,
                        onValueChange = onAccountChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = { Text("用户名 / 邮箱") },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        shape = LoginFieldShape,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        singleLine = true,
                    )

                    Spacer(Modifier.height(fieldSpacing(compact)))

                    // 密码输入框；键盘“完成”与登录按钮走同一个回调
                    OutlinedTextField(
                        value = uiState.password,
                        onValueChange = onPasswordChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = isInputEnabled,
                        label = { Text("密码") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        shape = LoginFieldShape,
                        visualTransformation = passwordVisualTransformation(passwordVisible),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { if (isInputEnabled) onLoginClick() }),
                        trailingIcon = {
                            PasswordVisibilityIconButton(
                                passwordVisible = passwordVisible,
                                onToggle = { passwordVisible = !passwordVisible },
                                enabled = isInputEnabled,
                            )
                        },
                        singleLine = true,
                    )

                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                        TextButton(onClick = onForgotPasswordClick) {
                            Text("忘记密码？", style = MaterialTheme.typography.labelLarge)
                        }
                    }

                    // A ban message goes to the dialog below instead.
                    if (uiState.errorMessage != null && !uiState.isBanned) {
                        Text(
                            text = uiState.errorMessage,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(Modifier.height(sectionSpacing(compact)))

                    Button(
                        onClick = onLoginClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        enabled = isInputEnabled,
                        shape = LoginButtonShape,
                    ) {
                        if (uiState.isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            Text("登录", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        }
                    }

                    Spacer(Modifier.height(fieldSpacing(compact)))

                    TextButton(onClick = onRegisterClick) {
                        Text(
                            text = buildAnnotatedString {
                                withStyle(
                                    SpanStyle(
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                ) {
                                    append("还没有账号？")
                                }
                                withStyle(
                                    SpanStyle(
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                ) {
                                    append("注册")
                                }
                            },
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }

    if (banDialogVisible) {
        AlertDialog(
            onDismissRequest = { banDialogVisible = false },
            title = { Text("账号已被封禁") },
            text = { Text(uiState.errorMessage.orEmpty()) },
            confirmButton = {
                TextButton(onClick = { banDialogVisible = false }) { Text("我知道了") }
            },
        )
    }
}

@Composable
private fun LoginHeader(compact: CompactScreenInfo) {
    AuthHeaderLogo(size = headerLogoSize(compact))
    Spacer(Modifier.height(headerTitleSpacing(compact)))
    Text(
        text = "欢迎回来",
        style = MaterialTheme.typography.titleLarge.copy(
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        ),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(if (compact.isCompactHeight) 4.dp else 8.dp))
    Text(
        text = "使用用户名或邮箱登录",
        style = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
        ),
        textAlign = TextAlign.Center,
    )
}
