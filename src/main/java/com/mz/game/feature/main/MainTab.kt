/*
 * Enumerates five tabs, each pairing a text label with a selected-state icon and an
 * unselected-state icon; their ordinals follow declaration order.
 */
package com.mz.game.feature.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.MenuBook as OutlinedMenuBook
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    /**
     * The outlined icons are reached through import aliases, because the filled and outlined icon
     * properties share the same simple names.
     */
    Home("\u4e3b\u9875", Icons.Filled.Home, Icons.Outlined.OutlinedHome),
    /**
     * Both icon slots hold the same filled icon, so selecting this tab does not change its icon.
     */
    Recommend("\u63a8\u8350", Icons.Filled.Apps, Icons.Filled.Apps),
    Hot("\u70ed\u70b9", Icons.Filled.Favorite, Icons.Outlined.FavoriteBorder),
    Comic("\u805a\u5408", Icons.Filled.MenuBook, Icons.Outlined.OutlinedMenuBook),
    Mine("\u6211\u7684", Icons.Filled.Person, Icons.Outlined.OutlinedPerson),
}
