/*
 * Renders the body of an app announcement dialog: a title, an optional body text and an optional
 * tappable link, then the announcement button row. The link text falls back to the raw link when
 * the hint is blank. Tapping the link asks the system to open it with an ACTION_VIEW intent.
 * Dismissal is left to AnnouncementButton, which receives forceShow and the dismiss callback.
 */
package com.mz.game.ui.component

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/** 应用公告弹窗内容区：标题、正文、可选链接与操作按钮。 */
@Composable
internal fun AppAnnouncementContent(
    displayTitle: String,
    content: String,
    showLink: Boolean,
    linkHint: String,
    context: Context,
    link: String,
    forceShow: Boolean,
    onRequestDismiss: () -> Unit,
) {
    Text(displayTitle, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(16.dp))
    // Only this column scrolls, so a long body cannot push the title or the action row out of the
    // dialog.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Blank content, whether empty or whitespace only, is skipped entirely so no empty text is
        // drawn.
        if (content.isNotBlank()) {
            Text(content, style = dialogBodyStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (showLink) {
            // For example, with a blank hint the link string itself becomes the clickable text.
            val clickDescription = linkHint.ifBlank { link }
            Text(
                clickDescription,
                style = dialogBodyStyle().copy(
                    color = MaterialTheme.colorScheme.primary,
                    textDecoration = TextDecoration.Underline,
                ),
                modifier = Modifier.fillMaxWidth().clickable {
                    // runCatching swallows any failure to start the activity, such as no app
                    // handling the link, so a tap cannot crash the dialog; the failure is silent.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                },
            )
        }
    }
    Spacer(Modifier.height(24.dp))
    DialogActions { AnnouncementButton(forceShow = forceShow, requestDismiss = onRequestDismiss) }
}
