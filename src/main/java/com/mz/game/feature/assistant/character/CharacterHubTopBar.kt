/*
 * Builds the character hub's top app bar. It passes the same open-state holders to the title and
 * to the back button, so both reflect which layer is showing, and the button can close that layer
 * by writing to the shared state.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiCharacterDto

/**
 * The opt-in is needed because TopAppBar is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CharacterHubTopBar(
    mustCreate: Boolean,
    characters: List<AiCharacterDto>,
    tagDraft: MutableState<TagDraft?>,
    tagLibraryOpen: MutableState<Boolean>,
    marketOpen: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
    draft: MutableState<CharacterDraft?>,
    startInHistory: Boolean,
    onBack: () -> Unit
) {
    // Only the navigation icon gets startInHistory and onBack, which it uses to choose between
    // closing history and leaving; only the title gets the character list.
    TopAppBar(
        title = {
            CharacterHubTitle(
                mustCreate,
                characters,
                tagDraft,
                tagLibraryOpen,
                marketOpen,
                historyOpen,
                draft
            )
        },
        navigationIcon = {
            CharacterHubNavigationIcon(
                mustCreate,
                startInHistory,
                onBack,
                draft,
                tagLibraryOpen,
                tagDraft,
                marketOpen,
                historyOpen
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}
