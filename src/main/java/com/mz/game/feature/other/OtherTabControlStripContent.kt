/*
 * Renders the control strip at the top of the "other" tab, for browsing external hubs. From top to
 * bottom it shows an optional row with a hub picker and login controls, a search field, an
 * optional row of sort tabs and a divider. The composable holds no state of its own: the caller
 * passes in every value and callback. The one piece of shared mutable state is hubMenuExpanded,
 * which the hub button, the dropdown's dismiss handler and HubMenuContent all read or write.
 * Session display names are read directly from ExternalHubSessionStore using selectedHubId.
 */
package com.mz.game.feature.other

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.remote.dto.ExternalHubDto
import com.mz.game.data.remote.dto.ExternalSortOptionDto

/**
 * Builds the strip from caller-supplied state. Each user action is reported through a callback,
 * and no data is changed here. The one exception is hubMenuExpanded: the hub button sets it to
 * true, dismissing the menu sets it to false, and it is also passed into HubMenuContent.
 */
@Composable
private fun OtherTabControlStripContent(
    showHubPicker: Boolean,
    showSessionActions: Boolean,
    searchInput: String,
    searchEnabled: Boolean,
    hubLabel: String,
    onSearchInputChange: (String) -> Unit,
    onSearchSubmit: () -> Unit,
    onSearchClear: () -> Unit,
    sortOptions: List<ExternalSortOptionDto>,
    sortIndex: Int,
    hubs: List<ExternalHubDto>,
    selectedHub: ExternalHubDto?,
    hubLoggedIn: Boolean,
    selectedHubId: String,
    onLogoutClick: () -> Unit,
    onLoginClick: () -> Unit,
    hubMenuExpanded: MutableState<Boolean>,
    onHubSelected: (String) -> Unit,
    onSortSelected: (String) -> Unit,
) {
    Column(modifier = Modifier) {
        // The header row is only composed when at least one of the two flags is true. Otherwise
        // the search field becomes the top element.
        if (showHubPicker || showSessionActions) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showHubPicker) {
                    // With zero or one hub there is nothing to choose, so the label is plain text
                    // instead of a menu. If selectedHub is null, a DTO is built with only hubLabel
                    // as its name and passed to hubDisplayLabel.
                    if (hubs.size <= 1) {
                        val hubForLabel = selectedHub ?: ExternalHubDto(name = hubLabel)
                        Text(
                            text = hubDisplayLabel(hubForLabel),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    } else {
                        // The Box gives the button and the DropdownMenu a shared parent, so the
                        // menu opens next to the button.
                        Box {
                            FilledTonalButton(
                                onClick = { hubMenuExpanded.value = true },
                                modifier = Modifier.height(30.dp),
                                contentPadding = PaddingValues(horizontal = 10.dp),
                            ) { HubLabelContent(label = hubLabel) }
                            DropdownMenu(
                                expanded = hubMenuExpanded.value,
                                onDismissRequest = { hubMenuExpanded.value = false },
                                content = { HubMenuContent(hubs, onHubSelected, hubMenuExpanded) },
                            )
                        }
                    }
                }
                // The weighted spacer pushes the session controls to the far end of the row, even
                // when the hub picker is hidden.
                Spacer(modifier = Modifier.weight(1f))
                if (showSessionActions) {
                    if (hubLoggedIn) {
                        val session = ExternalHubSessionStore
                        // The displayed name falls back from nickname to userName to the fixed
                        // "已登录" text. For example, a blank nickname and a userName of "u1" gives
                        // "u1". Both lookups use selectedHubId, not selectedHub.
                        val displayName = session.nickname(selectedHubId)
                            .ifBlank { session.userName(selectedHubId) }
                            .ifBlank { "已登录" }
                        // Capping the width at 88dp, with a single ellipsized line, keeps a long
                        // name from crowding out the logout button.
                        Text(
                            text = displayName,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.widthIn(max = 88.dp),
                        )
                        IconButton(
                            onClick = onLogoutClick,
                            modifier = Modifier.size(36.dp),
                        ) { Icon(imageVector = Icons.Default.Logout, contentDescription = "退出登录") }
                    } else {
                        FilledTonalIconButton(
                            onClick = onLoginClick,
                            modifier = Modifier.size(36.dp),
                        ) { Icon(imageVector = Icons.Default.Login, contentDescription = "登录分站") }
                    }
                }
            }
        }
        // The search field is always shown. Its label names the hub when searching is enabled, and
        // otherwise prompts the user to log in first.
        OtherTabSearchField(
            value = searchInput,
            enabled = searchEnabled,
            label = if (searchEnabled) "搜索 $hubLabel 资源" else "登录后搜索",
            onValueChange = onSearchInputChange,
            onSubmit = onSearchSubmit,
            onClear = onSearchClear,
        )
        // The sort row is skipped entirely when there are no options. The same sortIndex drives
        // both the tab row's selected tab and SortTabs, so it is expected to be a valid index into
        // sortOptions.
        if (sortOptions.isNotEmpty()) {
            // The transparent container and empty divider leave the bottom HorizontalDivider as
            // the strip's only separator line.
            ScrollableTabRow(
                selectedTabIndex = sortIndex,
                edgePadding = 8.dp,
                containerColor = Color.Transparent,
                divider = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
            ) {
                SortTabs(
                    sortOptions = sortOptions,
                    sortIndex = sortIndex,
                    onSortSelected = onSortSelected,
                )
            }
        }
        // The half-transparent outlineVariant divider closes off the strip, whether or not the
        // sort row is shown.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}
