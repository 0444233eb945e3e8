/*
 * Shows a horizontal strip of popular character cards from the market on the home screen, along
 * with loading, error-with-retry and empty states. The card list starts from
 * AiMarketCardCache.hotCards, so cached cards appear at once. A LaunchedEffect then asks the
 * repository for up to 8 hot cards and tries up to three times. The when block chooses one display
 * from the cards, loading and error state values. Tapping "更多" calls onOpenMarket, and tapping a
 * card passes its id to onCardClick.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.data.repository.AiMarketCardCache
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.character.CharacterMarketGridCard
import kotlinx.coroutines.delay

/** 首页「角色卡市场」入口：横滑展示热度前几张，点更多进列表。 */
@Composable
fun HomeCharacterMarketSection(
    onOpenMarket: () -> Unit,
    onCardClick: (String) -> Unit,
    refreshKey: Int = 0,
    repository: AiRepository = remember { AiRepository() },
    modifier: Modifier = Modifier,
) {
    var cards by remember { mutableStateOf(AiMarketCardCache.hotCards) }
    // The spinner starts only when there are no cached cards to show.
    var loading by remember { mutableStateOf(cards.isEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The retry link increments this value. Because it is a LaunchedEffect key, each change
    // cancels any fetch still running and starts a new one.
    var retryCount by remember { mutableIntStateOf(0) }

    // Runs again whenever refreshKey or retryCount changes.
    LaunchedEffect(refreshKey, retryCount) {
        // When cards are already present, loading stays false, so the old strip stays on screen
        // while a refresh runs.
        loading = cards.isEmpty()
        error = null
        // 首页预览取热度前几张；失败时多试几次。
        val maxAttempts = 3
        var lastError: String? = null
        // After a failure, the loop waits 400 ms after attempt 0 and 800 ms after attempt 1. It
        // does not wait after the last attempt.
        for (attempt in 0 until maxAttempts) {
            val r =
                repository.listMarketCards(
                    hot = true,
                    limit = 8,
                )
            // Result.onSuccess is inline, so return@LaunchedEffect leaves the whole effect. This
            // skips the remaining attempts and the error handling after the loop.
            r.onSuccess { index ->
                cards = index.cards
                error = null
                loading = false
                return@LaunchedEffect
            }.onFailure { t ->
                lastError = t.message ?: "角色卡市场加载失败"
                // Result.onFailure is also inline, which lets the suspending delay run inside its
                // lambda.
                if (attempt < maxAttempts - 1) {
                    delay(400L * (attempt + 1))
                }
            }
        }
        // The error is kept only when there is nothing to show. If earlier or cached cards exist,
        // a failed refresh leaves them in place with no message.
        if (cards.isEmpty()) {
            error = lastError
        }
        loading = false
    }

    val colors = MaterialTheme.colorScheme
    Column(modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Storefront, null, Modifier.size(18.dp), tint = colors.primary)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "角色卡市场",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "别人调好的角色，导入就能直接开聊",
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                "更多",
                modifier = Modifier.clickable(onClick = onOpenMarket),
                color = colors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        when {
            // The order of the branches matters. The loading branch is checked before the error
            // and empty checks, so a fresh load with no cards shows the spinner rather than a
            // stale state.
            loading && cards.isEmpty() ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("正在加载角色卡…", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                }
            // error is a delegated property, so Kotlin cannot smart-cast it here. The elvis
            // fallback therefore keeps the Text argument non-null.
            error != null && cards.isEmpty() ->
                Column(Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                    Text(
                        error ?: "暂时加载不出来",
                        color = colors.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "点这里重试",
                        modifier = Modifier
                            .padding(top = 6.dp, bottom = 8.dp)
                            .clickable { retryCount++ },
                        color = colors.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            // This branch is reached when a fetch succeeded but returned no cards.
            cards.isEmpty() ->
                Text(
                    "还没有公开的角色卡，点「更多」进去看看，也可以自己发一张。",
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            else -> {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Card ids are used as item keys, so they must be unique within the list.
                    items(cards, key = { it.id }) { dto ->
                        HomeMarketCard(dto) { onCardClick(dto.id) }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

@Composable
private fun HomeMarketCard(
    dto: AiMarketCardDto,
    onClick: () -> Unit,
) {
    // Each card in the strip gets a fixed width of 156 dp.
    CharacterMarketGridCard(dto, onClick, Modifier.width(156.dp))
}
