package com.mz.game.feature.hot.emoji

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 表情面板里的常用表情，按面板顺序排列。 */
private val hotPickerEmojis = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎",
    "🤔", "😏", "😴", "😭", "😡", "😱", "🥳", "🤩",
    "😅", "😇", "🙃", "😋", "🤗", "🤫", "🙄", "😬",
    "👍", "👎", "👏", "🙏", "💪", "👌", "✌️", "🤝",
    "❤️", "💔", "🔥", "⭐", "🎉", "🎮", "🕹️", "🏆",
    "💯", "✅", "❌", "❓", "⚡", "🌈", "🍀", "🐱",
)

/**
 * 表情选择面板：点一个表情通过 [onEmojiClick] 交给调用方插入，面板不自动关闭。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotEmojiPickerSheet(
    onDismiss: () -> Unit,
    onEmojiClick: (String) -> Unit,
    sheetState: SheetState,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Text(
            "表情",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(8),
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp)
                .padding(horizontal = 8.dp, vertical = 8.dp),
        ) {
            items(hotPickerEmojis) { emoji ->
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onEmojiClick(emoji) },
                    contentAlignment = Alignment.Center,
                ) {
                    HotEmojiText(text = emoji, fontSize = 24.sp)
                }
            }
        }
    }
}
