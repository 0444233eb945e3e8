/*
 * Lays out the floating assistant card as a vertical stack: a gradient header that passes drag
 * gestures to onMove, an optional progress bar while sending, an optional pending tool prompt, the
 * chat history and the input bar. All chat state is read from the shared AssistantChatSession, and
 * the same session object is handed to the tool prompt and the input bar. The card never changes
 * its own mode; its header buttons and the input bar only report FloatingMode.FULLSCREEN or
 * FloatingMode.BALL through onModeChange, and closing goes through onClose.
 */
package com.mz.game.feature.assistant.floating

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Minimize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.ChatPane
import com.mz.game.feature.assistant.ui.AssistantShapes

/** 小窗口卡片内容：可拖动的标题栏、聊天区与输入栏。 */
@Composable
internal fun FloatingWindowCardContent(
    colors: ColorScheme,
    onMove: (Float, Float) -> Unit,
    session: AssistantChatSession,
    onInputFocus: (Boolean) -> Unit,
    onModeChange: (FloatingMode) -> Unit,
    onClose: () -> Unit,
    title: String,
    subtitle: String,
    character: AiCharacterDto?,
) {
    // Only the chat box below carries a weight, so the header, banners and input bar keep their
    // natural height and the chat pane takes whatever height is left.
    Column(Modifier.fillMaxSize()) {
        // The whole header row is the drag handle: dragOrTap receives onMove as its drag callback,
        // while its tap callback is an empty lambda.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brush.horizontalGradient(listOf(colors.primary, colors.tertiary)))
                .dragOrTap(onDrag = onMove, onTap = {})
                .padding(start = 12.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(colors.onPrimary.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.AutoAwesome, null, tint = colors.onPrimary, modifier = Modifier.size(16.dp))
            }
            // Weight 1f gives the text column the width left after the icon and the three actions,
            // so a long title or subtitle ends in an ellipsis instead of crowding the buttons.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp, end = 6.dp),
            ) {
                Text(
                    title,
                    color = colors.onPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    subtitle,
                    color = colors.onPrimary.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The mic action and the input bar's full-screen request both lead to
            // FloatingMode.FULLSCREEN, while the minimize action collapses the card to
            // FloatingMode.BALL.
            HeaderAction(Icons.Default.Mic, "语音全屏") { onModeChange(FloatingMode.FULLSCREEN) }
            HeaderAction(Icons.Default.Minimize, "收成悬浮球") { onModeChange(FloatingMode.BALL) }
            HeaderAction(Icons.Default.Close, "关闭悬浮窗", onClose)
        }

        // This 2 dp bar appears only while session.sending is true, and with no progress value
        // passed it runs indeterminate.
        if (session.sending) {
            LinearProgressIndicator(
                Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = colors.primary,
                trackColor = colors.surfaceContainerHighest,
            )
        }

        // The tool prompt is shown only while the session holds a non-null pending ask, and it
        // receives the same session object.
        session.pendingToolAsk?.let { ask ->
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                shape = AssistantShapes.tile,
                color = colors.secondaryContainer,
            ) {
                PendingToolAskSurface(ask, colors, session)
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // compactBubble is set for the small card, and a null character gives an empty avatar
            // URL through orEmpty rather than null.
            ChatPane(
                lines = session.lines,
                streaming = session.streaming,
                thinking = session.thinking,
                sending = session.sending,
                avatarUrl = character?.avatarUrl.orEmpty(),
                compactBubble = true,
                queueHint = session.queueHint,
            )
        }

        // Focus changes in the input field are passed to the host through onInputFocus.
        OverlayInputBar(session, onInputFocus, onOpenFullScreen = { onModeChange(FloatingMode.FULLSCREEN) })
    }
}
