package com.mz.game.feature.home

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mz.game.data.local.UserDatabase
import com.mz.game.data.remote.dto.ActivityDto
import com.mz.game.data.remote.dto.AppSponsorConfig
import com.mz.game.data.repository.ActivityRepository
import com.mz.game.data.repository.CarouselRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.assistant.ui.AiEntryCard
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 首页 Tab：轮播、助手入口与对话、活动中心、提示卡、角色卡与半成品市场、置顶热帖和软件库分区
 * （每区横滑，「更多」打开分区列表）；下拉刷新。数据在 [homeTabState] 里，由外壳与 App 启动时加载；
 * 首次登录前没能加载的轮播与扩展数据由本页打开时补拉。
 *
 * 参数是外壳两处调用的合集。本页用到：软件、分区、热帖、用户、助手与市场的打开回调，
 * [reselectCount]（再点首页回到顶部）、[refreshTick]、公告、赞助与浏览关闭提示，以及包名未改过时
 * （[packageAlreadyChanged] 为 false）的「改包」入口（[onPackageGuardClick]）。
 * [onOpenExternalResourceDetail]、[onOpenAggregationDownload]、[onOpenHotPostComposer]、[onOpenLawHelp]、
 * [onOpenSettings]、[onOpenMyUploads]、[onOpenUploadGame]、[onOpenReviewCenter]、[onLogoutClick]、
 * 轮播的按类打开回调、
 * [onOpenAssistantCharactersMarket]、[assistantPendingCreatedCardId] 与 [onAssistantStickerPreviewBottomInsetDp]
 * 首页上没有对应入口，只为调用方能照原样传入。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    homeTabState: HomeTabState,
    softwareRepository: SoftwareRepository = remember { SoftwareRepository() },
    browseAllowed: Boolean = true,
    reselectCount: Int = 0,
    onOpenSoftware: (String) -> Unit = {},
    onOpenSectionList: (HomeSection) -> Unit = {},
    onOpenExternalResourceDetail: (ExternalResourceDisplayItem) -> Unit = {},
    onOpenAggregationDownload: (AggregationDownloadTab) -> Unit = {},
    onOpenHotPostComposer: (String?) -> Unit = {},
    onOpenHotPost: (String) -> Unit = {},
    onOpenLawHelp: () -> Unit = {},
    onOpenCharacterMarket: () -> Unit = {},
    onOpenAssistant: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenMyUploads: () -> Unit = {},
    onOpenUploadGame: () -> Unit = {},
    onOpenReviewCenter: () -> Unit = {},
    onOpenUserProfile: (userId: String, username: String) -> Unit = { _, _ -> },
    onLogoutClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    announcementTitle: String = "",
    announcementContent: String = "",
    canViewAnnouncementAfterLogin: Boolean = false,
    browseDisabledMessage: String? = homeTabState.browseDisabledMessage,
    packageAlreadyChanged: Boolean = false,
    sponsorConfig: AppSponsorConfig? = null,
    refreshTick: Int = 0,
    onOpenSponsorDialog: () -> Unit = {},
    onPackageGuardClick: () -> Unit = {},
    onOpenBannerSoftware: (String) -> Unit = onOpenSoftware,
    onOpenBannerHotPost: (String) -> Unit = onOpenHotPost,
    onOpenBannerHotUser: (userId: String, username: String) -> Unit = onOpenUserProfile,
    onOpenBannerAnnouncement: (String) -> Unit = {},
    onOpenHotMore: () -> Unit = {},
    onOpenAssistantCharactersMarket: () -> Unit = onOpenCharacterMarket,
    onOpenHomeCharacterCard: (String) -> Unit = {},
    onOpenHomeDraftsMore: () -> Unit = onOpenAssistant,
    onOpenHomeDraft: (String) -> Unit = {},
    onOpenHomeConversationsMore: () -> Unit = onOpenAssistant,
    onOpenHomeConversation: (String) -> Unit = {},
    assistantPendingCreatedCardId: String? = null,
    onAssistantStickerPreviewBottomInsetDp: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val refreshing = remember { mutableStateOf(false) }
    val marketRefreshTick = remember { mutableIntStateOf(0) }
    val detailActivity = remember { mutableStateOf<ActivityDto?>(null) }
    val joiningActivityId = remember { mutableStateOf<String?>(null) }
    val activityRepository = remember { ActivityRepository() }

    // The tab reselect counter and the refresh tick start at 0; each later change scrolls back to
    // the top.
    LaunchedEffect(reselectCount, refreshTick) {
        if (reselectCount > 0 || refreshTick > 0) listState.animateScrollToItem(0)
    }

    // App() fetches the carousel and the extras once at start; before a first login those reads do
    // not go out (the app sends only its public reads without a token), so the page opens without
    // them and fetches them again.
    LaunchedEffect(Unit) {
        if (homeTabState.activities.isEmpty() || homeTabState.pinnedHotPosts.isEmpty()) {
            homeTabState.refreshExtras(context)
            CarouselRepository(UserDatabase.getInstance(context).carouselDao()).syncCarousel()
        }
    }

    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                refreshHomeTab(homeTabState, softwareRepository, browseAllowed, context, refreshing, marketRefreshTick)
            }
        },
        modifier = modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item(key = "home-content") {
                HomeTabContent(
                    onAssistantClick = onOpenAssistant,
                    onOpenHistory = onOpenHomeConversationsMore,
                    onConversationClick = onOpenHomeConversation,
                    refreshTick = refreshTick,
                    activities = homeTabState.activities,
                    sponsorConfig = sponsorConfig ?: AppSponsorConfig(),
                    onSponsorClick = onOpenSponsorDialog,
                    showAnnouncement = canViewAnnouncementAfterLogin &&
                        (announcementTitle.isNotBlank() || announcementContent.isNotBlank()),
                    announcementTitle = announcementTitle,
                    announcementContent = announcementContent,
                    browseDisabledMessage = browseDisabledMessage,
                    onOpenCharacterMarket = onOpenCharacterMarket,
                    onMarketCardClick = onOpenHomeCharacterCard,
                    onOpenDraftMarket = onOpenHomeDraftsMore,
                    onDraftClick = onOpenHomeDraft,
                    marketRefreshTick = marketRefreshTick,
                    detailActivity = detailActivity,
                )
            }
            if (!packageAlreadyChanged) {
                item(key = "package-guard") {
                    AiEntryCard(
                        title = "改包",
                        subtitle = "换一个包名重新安装本应用",
                        tags = listOf("包名", "签名", "安装"),
                        cta = "去改包",
                        icon = Icons.Rounded.Build,
                        onClick = onPackageGuardClick,
                    )
                }
            }
            if (homeTabState.pinnedHotPosts.isNotEmpty()) {
                item(key = "pinned-hot") {
                    PinnedHotPostsItem(
                        pinnedHotPosts = homeTabState.pinnedHotPosts,
                        onHotPostClick = onOpenHotPost,
                        onHotAuthorClick = onOpenUserProfile,
                        onHotSoftwareClick = onOpenSoftware,
                        onOpenHotTab = onOpenHotMore,
                    )
                }
            }
            homeSoftwareSections(homeTabState, onOpenSoftware, onOpenSectionList)
        }
    }

    detailActivity.value?.let { activity ->
        ActivityDetailDialog(
            activity = activity,
            joining = joiningActivityId.value == activity.id,
            onJoin = {
                // The join ends with a toast, so it resumes on the main thread.
                scope.launch(Dispatchers.Main) {
                    joinActivity(activity, activityRepository, joiningActivityId, context, homeTabState, detailActivity)
                }
            },
            onDismiss = { detailActivity.value = null },
        )
    }
}

/**
 * 软件库分区：置顶、最热、高分、最新，每区一个标题行和一行横滑卡片；空分区不显示。
 * 首次加载且还没有数据时显示转圈。
 */
private fun LazyListScope.homeSoftwareSections(
    state: HomeTabState,
    onOpenSoftware: (String) -> Unit,
    onOpenSectionList: (HomeSection) -> Unit,
) {
    val sections = state.sections
    if (sections == null) {
        if (state.loading) {
            item(key = "sections-loading") {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        return
    }
    val rows: List<Triple<HomeSection?, String, List<SoftwareDisplayItem>>> = listOf(
        Triple(null, "置顶推荐", sections.pinned),
        Triple(HomeSection.MostLiked, HomeSection.MostLiked.title, sections.mostLiked),
        Triple(HomeSection.TopRated, HomeSection.TopRated.title, sections.topRated),
        Triple(HomeSection.Latest, HomeSection.Latest.title, sections.latest),
    )
    rows.filter { it.third.isNotEmpty() }.forEach { (section, title, games) ->
        item(key = "section-header-$title") {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 16.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                if (section != null) {
                    Text(
                        "更多",
                        modifier = Modifier.clickable { onOpenSectionList(section) },
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        item(key = "section-row-$title") {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(
                    count = games.size,
                    key = HomeGameRowKey({ it.id }, games),
                    contentType = HomeGameRowContentType(HomeGameRowNullContentType, games),
                ) { index -> GameItemContent(index, games, onOpenSoftware) }
            }
        }
    }
}

/**
 * 下拉刷新：软件库分区与扩展数据（置顶热帖、活动等）同时重新拉取，完成后让首页各市场区重载。
 * 正在刷新时再次下拉不做事。
 */
internal suspend fun refreshHome(
    state: HomeTabState,
    repository: SoftwareRepository,
    browseAllowed: Boolean,
    context: Context,
    refreshing: MutableState<Boolean>,
    marketRefreshTick: MutableIntState,
) {
    if (refreshing.value) return
    refreshing.value = true
    try {
        coroutineScope {
            launch { state.refresh(repository, browseAllowed) }
            launch { state.refreshExtras(context) }
        }
        marketRefreshTick.intValue += 1
    } finally {
        refreshing.value = false
    }
}
