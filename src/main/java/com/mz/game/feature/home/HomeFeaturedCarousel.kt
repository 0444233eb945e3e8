package com.mz.game.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.mz.game.data.local.UserDatabase
import com.mz.game.data.repository.CarouselRepository
import com.mz.game.feature.assistant.ui.AiEntryCard
import com.mz.game.ui.component.carousel.CarouselItem
import com.mz.game.ui.component.carousel.ScaledCarousel

/**
 * 首页顶部轮播：展示本地缓存的轮播（启动时由 loadHomeTab 同步），点击有链接的一页用浏览器打开。
 * 没有轮播数据时不占位。
 */
@Composable
internal fun HomeFeaturedCarousel() {
    val context = LocalContext.current
    val repository = remember { CarouselRepository(UserDatabase.getInstance(context).carouselDao()) }
    val items by remember(repository) { repository.observeCarouselItems() }.collectAsState(initial = emptyList())
    val uriHandler = LocalUriHandler.current
    ScaledCarousel(items = items, modifier = Modifier.padding(top = 8.dp)) { item, _ ->
        HomeCarouselPage(item, onClick = {
            item.linkUrl?.let { link -> runCatching { uriHandler.openUri(link) } }
        })
    }
}

@Composable
private fun HomeCarouselPage(item: CarouselItem, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.BottomStart,
    ) {
        if (!item.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))))
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                item.title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            item.subtitle?.let {
                Text(
                    it,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 首页智能助手入口，点击打开助手。 */
@Composable
internal fun HomeAiEntryCard(onAssistantClick: () -> Unit) {
    AiEntryCard(
        title = "智能助手",
        subtitle = "聊天、查资料、找游戏，一句话就行",
        tags = listOf("对话", "角色卡", "工具"),
        cta = "去聊聊",
        icon = Icons.Rounded.AutoAwesome,
        onClick = onAssistantClick,
    )
}
