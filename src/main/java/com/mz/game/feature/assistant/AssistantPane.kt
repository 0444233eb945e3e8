/*
 * Lists the assistant's panes in a fixed order, each pairing a display label with a Material
 * filled icon for use wherever the panes are drawn. Kotlin's entries and values() return them in
 * declaration order, so moving a line changes that order.
 */
package com.mz.game.feature.assistant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 助手的各面板，带显示名称和图标
 */
enum class AssistantPane(val label: String, val icon: ImageVector) {
    Chat("对话", Icons.Filled.Person),
    History("历史", Icons.Filled.History),
    Workspace("工作区", Icons.Filled.Folder),
    Terminal("终端", Icons.Filled.Terminal),
    Browser("浏览", Icons.Filled.Public),
    Workflow("工作流", Icons.Filled.AccountTree),
    Memory("记忆", Icons.Filled.Memory),
    /**
     * This shares Icons.Filled.Person with Chat, so the two panes can be told apart only by their
     * labels.
     */
    Character("角色", Icons.Filled.Person),
    Packages("扩展", Icons.Filled.Extension),
    Guide("能力说明", Icons.Filled.Info),
    Appearance("形象主题", Icons.Filled.Palette),
    Permission("权限", Icons.Filled.Security)
}
