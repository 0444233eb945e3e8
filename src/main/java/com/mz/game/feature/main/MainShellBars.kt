package com.mz.game.feature.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.mz.game.R

/**
 * The shell's top bar over every tab: the app's name, then search, messages (with the unread
 * count as a badge while it is above zero), favourites and the download manager.
 */
@Composable
fun MainShellTopBar(
    unreadCount: Int,
    onSearchClick: () -> Unit,
    onNotificationsClick: () -> Unit,
    onFavoritesClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TopAppBar(
        title = {
            Text(
                stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        actions = {
            IconButton(onClick = onSearchClick) {
                Icon(Icons.Default.Search, contentDescription = "搜索", tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onNotificationsClick) {
                BadgedBox(badge = { if (unreadCount > 0) Badge { Text(unreadCount.toString()) } }) {
                    Icon(Icons.Filled.Notifications, contentDescription = "消息", tint = MaterialTheme.colorScheme.primary)
                }
            }
            IconButton(onClick = onFavoritesClick) {
                Icon(Icons.Outlined.FavoriteBorder, contentDescription = "收藏", tint = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onDownloadsClick) {
                Icon(Icons.Default.Download, contentDescription = "下载管理", tint = MaterialTheme.colorScheme.primary)
            }
        },
        modifier = modifier,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
    )
}

/** The five tabs at the bottom of the shell, each with its label and selected/unselected icon. */
@Composable
fun BottomNavBar(
    currentTab: MainTab,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavigationBar(modifier = modifier) {
        MainTab.entries.forEach { tab ->
            val selected = tab == currentTab
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tab) },
                icon = {
                    Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = null)
                },
                label = { Text(tab.label) },
            )
        }
    }
}
