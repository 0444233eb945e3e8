/*
 * Shows an inline prompt to log in to the selected hub, with a description of what logging in
 * unlocks. Its button only sets showLoginDialog to true.
 */
package com.mz.game.feature.other

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.composables.icons.lucide.LogIn
import com.composables.icons.lucide.Lucide
import com.mz.game.data.remote.dto.ExternalHubDto

@Composable
internal fun OtherTabLoginPrompt(
    selectedHub: ExternalHubDto?,
    showLoginDialog: MutableState<Boolean>
) {
    // A null hub falls back to a generic library label in the title.
    val hubLabel = selectedHub?.label ?: "资源库"
    OtherTabInlineMessage(
        icon = { Icon(imageVector = Lucide.LogIn, contentDescription = null) },
        title = "登录 $hubLabel",
        description = "登录后可浏览该资源库的内容与下载链接。",
        actionText = "立即登录",
        onAction = { showLoginDialog.value = true }
    )
}
