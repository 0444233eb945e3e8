/*
 * Adds one grid item holding the tab's control strip and wires its callbacks to OtherTabState.
 * Search text, hub and sort choices are written straight into the state, submitting a search goes
 * through submitSearch, and a login request sets the shared showLoginDialog flag. Logout clears
 * the stored session for the hub, blanks the login fields, resets loading and search state, and
 * then launches a forced remote reload on the given scope.
 */
package com.mz.game.feature.other

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.remote.dto.ExternalSortOptionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyGridScope.controlStripItem(
    state: OtherTabState,
    selectedHubId: String,
    sortOptions: List<ExternalSortOptionDto>,
    selectedSortId: String?,
    hubLoggedIn: Boolean,
    scope: CoroutineScope,
    showLoginDialog: MutableState<Boolean>,
    loginUserName: MutableState<String>,
    loginPassword: MutableState<String>
) {
    item {
        // The hub selector is always requested. hasSingleHub is true for zero or one hub, and
        // search is enabled only when the hubLoggedIn argument is true, not state.hubLoggedIn.
        OtherTabControlStrip(
            hubs = state.hubs,
            selectedHubId = selectedHubId,
            sortOptions = sortOptions,
            selectedSortId = selectedSortId,
            searchInput = state.searchInput,
            searchEnabled = hubLoggedIn,
            onSearchInputChange = { state.searchInput = it },
            onSearchSubmit = { submitSearch(hubLoggedIn, state, showLoginDialog) },
            onClearSearch = state::clearSearch,
            hubLoggedIn = hubLoggedIn,
            showHubSelector = true,
            hasSingleHub = state.hubs.size < 2,
            onHubSelect = { state.selectedHubId = it },
            onSortSelect = { state.selectedSortId = it },
            onLoginRequest = { showLoginDialog.value = true },
            onLogout = {
                // Drop the stored session and reset credentials and list state before reloading
                ExternalHubSessionStore.clearSession(selectedHubId)
                loginUserName.value = ""
                loginPassword.value = ""
                state.hubLoggedIn = false
                state.initialLoading = false
                state.loadingMore = false
                state.clearSearch()
                scope.launch {
                    // This starts after the synchronous resets above, so the reload begins from
                    // the logged-out state.
                    reloadList(
                        state = state,
                        repository = state.repository,
                        forceRemote = true
                    )
                }
            }
        )
    }
}
