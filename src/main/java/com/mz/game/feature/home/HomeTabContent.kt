/*
 * Lays out the home tab as one column on the theme background: a carousel, the assistant entry,
 * recent chats, then optional activity, peak-hour, sponsor, announcement and browse-closed
 * notices, and finally the character and draft market sections. Each optional block appears only
 * when its input says so, so the column's height varies. The chat and market sections receive the
 * sum of refreshTick and marketRefreshTick, so bumping either counter changes the value they get.
 * Opening an activity writes it into detailActivity rather than calling back, which leaves the
 * caller to observe that state.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.mz.game.data.remote.dto.ActivityDto
import com.mz.game.data.remote.dto.AppSponsorConfig
import com.mz.game.ui.component.PremiumNoticeCard

@Composable
internal fun LazyItemScope.HomeTabContent(
    onAssistantClick: () -> Unit,
    onOpenHistory: () -> Unit,
    onConversationClick: (String) -> Unit,
    refreshTick: Int,
    activities: List<ActivityDto>,
    sponsorConfig: AppSponsorConfig,
    onSponsorClick: () -> Unit,
    showAnnouncement: Boolean,
    announcementTitle: String,
    announcementContent: String,
    browseDisabledMessage: String?,
    onOpenCharacterMarket: () -> Unit,
    onMarketCardClick: (String) -> Unit,
    onOpenDraftMarket: () -> Unit,
    onDraftClick: (String) -> Unit,
    marketRefreshTick: MutableIntState,
    detailActivity: MutableState<ActivityDto?>,
) {
    Column(modifier = Modifier.background(MaterialTheme.colorScheme.background)) {
        HomeFeaturedCarousel()
        HomeAiEntryCard(onAssistantClick)
        HomeChatHistorySection(onOpenHistory, onConversationClick, refreshTick + marketRefreshTick.intValue)
        if (activities.isNotEmpty()) {
            ActivityCenterSection(activities, onOpenActivity = { detailActivity.value = it })
        }
        // Whether the peak-hour notice shows depends only on DownloadPeakHours when this composes.
        if (DownloadPeakHours.isActive()) {
            PremiumNoticeCard(
                title = "晚高峰下载提示",
                body = "该时间段下载太过繁忙，速率较低属于正常现象，建议在其他时间段访问。",
            )
        }
        if (sponsorConfig.hasContent) {
            SponsorHomeCard(sponsorConfig, onSponsorClick)
        }
        if (showAnnouncement) {
            PremiumNoticeCard(
                title = announcementTitle.ifBlank { "社区公告" },
                body = announcementContent,
            )
        }
        // Any non-null message shows the card, even an empty one.
        if (browseDisabledMessage != null) {
            PremiumNoticeCard(title = "浏览已关闭", body = browseDisabledMessage)
        }
        HomeCharacterMarketSection(
            onOpenCharacterMarket,
            onMarketCardClick,
            refreshTick + marketRefreshTick.intValue,
        )
        HomeDraftMarketSection(
            onOpenDraftMarket,
            onDraftClick,
            refreshTick + marketRefreshTick.intValue,
        )
    }
}
