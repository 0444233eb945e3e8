/*
 * Renders a confirmation prompt for a pending tool call. The prompt shows a title naming the tool,
 * a shortened preview of its arguments, and deny and allow buttons that send the choice to the
 * chat session. The class only holds the request, colors and session. The composable wrapper
 * builds a fresh instance on each composition and draws it.
 */
package com.mz.game.feature.assistant.floating

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.ToolAskRequest

internal class ToolAskContent(
    private val ask: ToolAskRequest,
    private val colors: ColorScheme,
    private val session: AssistantChatSession,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "允许调用 ${ask.name}？",
                color = colors.onSecondaryContainer,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The arguments are cut to their first 180 characters before layout, then limited to
            // three lines with an ellipsis, so a long payload cannot stretch the prompt.
            Text(
                text = ask.arguments.take(180),
                color = colors.onSecondaryContainer.copy(alpha = 0.8f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Deny sends false and allow sends true to the same session call. The end-aligned
                // row keeps both buttons at the right edge.
                TextButton(onClick = { session.answerToolAsk(false) }) { Text("拒绝") }
                TextButton(onClick = { session.answerToolAsk(true) }) { Text("允许") }
            }
        }
    }
}

/** 待确认的工具调用提示（[ToolAskContent]）。 */
@Composable
internal fun PendingToolAskSurface(ask: ToolAskRequest, colors: ColorScheme, session: AssistantChatSession) {
    // No state is kept between compositions, because a fresh ToolAskContent is built each time.
    ToolAskContent(ask, colors, session).Content()
}
