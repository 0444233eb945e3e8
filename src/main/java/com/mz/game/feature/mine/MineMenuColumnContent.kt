/*
 * Renders a vertical list of menu rows, picking each row's click callback by matching its title
 * text against fixed strings, with faded dividers between rows.
 */
package com.mz.game.feature.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 个人中心菜单卡内 [Column] 插槽。
 */
@Composable
fun ColumnScope.MineMenuColumnContent(
    menuItems: List<MineMenuItem>,
    onAssistantClick: () -> Unit,
    onReviewClick: () -> Unit,
    openRedeemDialog: () -> Unit,
    onDownloadManagerClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onFavoriteGamesClick: () -> Unit,
    onUploadGameClick: () -> Unit,
    onMyUploadsClick: () -> Unit,
) {
    Column {
        // Matching is by exact title string, so a renamed title that no branch below matches gets
        // a null onClick.
        menuItems.forEachIndexed { index, menuItem ->
            MineMenuRow(
                item = menuItem,
                onClick = when (menuItem.title) {
                    "AI 助手" -> onAssistantClick
                    "会员兑换" -> openRedeemDialog
                    "内容审核" -> onReviewClick
                    "下载管理" -> onDownloadManagerClick
                    "软件设置" -> onSettingsClick
                    "收藏游戏" -> onFavoriteGamesClick
                    "上传游戏" -> onUploadGameClick
                    "我的上传" -> onMyUploadsClick
                    else -> null
                },
            )
            // Dividers go only between rows. With three items, lastIndex is 2, so indices 0 and 1
            // get a divider and the last row gets none. An empty list draws nothing.
            if (index < menuItems.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                )
            }
        }
    }
}
