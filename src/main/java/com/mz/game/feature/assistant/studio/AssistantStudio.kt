package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.i18n.AssistantLang
import com.mz.game.feature.assistant.ui.AssistantGlassCard

// A scrollable column that shows a guide title and one glass card per
// capability key, with each card's label looked up by key.
@Composable
fun CapabilityGuidePane() {
    val context = LocalContext.current
    val keys = listOf(
        "ubuntu", "ssh", "editor", "browser_agent", "nodes",
        "autoglm", "graph", "tavern", "group", "avatar", "theme", "i18n", "tts",
    )
    // Padding follows verticalScroll, so the 16dp inset lies inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            AssistantLang.t(context, "guide_title"),
            fontWeight = FontWeight.SemiBold,
        )
        // Cards follow the order of keys, and each key is also the lookup key for its label, so a
        // new capability needs a matching AssistantLang.t entry.
        keys.forEach { key ->
            AssistantGlassCard(modifier = Modifier.fillMaxWidth()) {
                // Padding on the Text keeps the label 14dp inside the card edge.
                Text(
                    AssistantLang.t(context, key),
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
