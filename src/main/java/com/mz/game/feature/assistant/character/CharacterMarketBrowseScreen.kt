/*
 * Shows the character market as its own page: a Scaffold whose top app bar holds a title and a
 * back button, with a CharacterMarketPane filling the body. The session, import callback and
 * optional initial card id pass straight through to the pane. The pane's own header and browse
 * button are switched off, since this screen supplies its own title and back navigation. The
 * Scaffold's inner padding goes onto the pane so the content starts below the app bar.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.mz.game.feature.assistant.AssistantChatSession

/** 独立分页：角色市场。复用 [CharacterMarketPane]。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CharacterMarketBrowseScreen(
    onBackClick: () -> Unit,
    onImported: (String) -> Unit,
    initialCardId: String? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember keeps the session from AssistantChatSession.get across recompositions, so get is
    // not called again each time this screen redraws.
    val session = remember { AssistantChatSession.get(context) }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "角色市场",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onBackClick) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and
                        // contentDescription gives screen readers a label for the back button.
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        CharacterMarketPane(
            session = session,
            onCharacterImported = onImported,
            initialCardId = initialCardId,
            showHeader = false,
            showBrowseButton = false,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        )
    }
}
