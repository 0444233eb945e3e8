package com.mz.game.feature.profile

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.R
import com.mz.game.data.local.DEFAULT_USER_BIO
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.PublicUserProfileDto
import com.mz.game.data.remote.dto.UserProfileCommentDto
import com.mz.game.data.remote.dto.UserProfileStatsDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.MemberBadgeChip
import com.mz.game.ui.component.memberAvatarRing
import com.mz.game.utils.showErrorToast
import com.mz.game.utils.userFacingMessage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 用户主页：资料头图、统计（应用 / 帖子 / 关注 / 粉丝）、关注按钮，以及应用、帖子、评论三个分页标签。
 * 关注与粉丝统计交给 [onOpenFollowingList] / [onOpenFollowersList] 打开关系列表。
 */
@Composable
fun UserProfileScreen(
    userId: String,
    currentUserId: String,
    currentUserIsLoggedIn: Boolean,
    initialTab: UserProfileTab,
    onBack: () -> Unit,
    onOpenSoftwareDetail: (String) -> Unit,
    onOpenHotPostDetail: (String) -> Unit,
    onOpenUserProfile: (String, String) -> Unit,
    onOpenFollowingList: (String) -> Unit,
    onOpenFollowersList: (String) -> Unit,
    modifier: Modifier = Modifier,
    userRepository: UserRepository = remember { UserRepository() },
    hotPostRepository: HotPostRepository = remember { HotPostRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    val loading = remember(userId) { mutableStateOf(true) }
    val errorMessage = remember(userId) { mutableStateOf<String?>(null) }
    val profile = remember(userId) { mutableStateOf<PublicUserProfileDto?>(null) }
    val stats = remember(userId) { mutableStateOf<UserProfileStatsDto?>(null) }
    val isSelf = remember(userId) { mutableStateOf(userId == currentUserId) }
    val isFollowing = remember(userId) { mutableStateOf(false) }
    val followBusy = remember(userId) { mutableStateOf(false) }

    val selectedTab = remember(userId) { mutableStateOf(initialTab) }
    val apps = remember(userId) { mutableStateOf<List<SoftwareDisplayItem>>(emptyList()) }
    val posts = remember(userId) { mutableStateOf<List<HotPostDto>>(emptyList()) }
    val comments = remember(userId) { mutableStateOf<List<UserProfileCommentDto>>(emptyList()) }
    val tabPage = remember(userId) { mutableIntStateOf(0) }
    val tabLoading = remember(userId) { mutableStateOf(true) }
    val tabLoadingMore = remember(userId) { mutableStateOf(false) }
    val tabHasMore = remember(userId) { mutableStateOf(false) }

    LaunchedEffect(userId) {
        ProfileLoadTask(userRepository, userId, loading, errorMessage, profile, stats, isSelf, isFollowing).run()
    }

    // A tab switch starts that tab from page 1; the other tabs' lists are left as they are.
    LaunchedEffect(userId, selectedTab.value) {
        tabPage.intValue = 0
        tabHasMore.value = false
        tabLoadingMore.value = false
        loadCurrentTabPage(
            selectedTab, userRepository, userId, tabLoadingMore, tabLoading, tabHasMore, apps, tabPage,
            context, hotPostRepository, posts, comments, page = 1, append = false
        )
    }

    val currentSize = when (selectedTab.value) {
        UserProfileTab.Apps -> apps.value.size
        UserProfileTab.Posts -> posts.value.size
        UserProfileTab.Comments -> comments.value.size
    }
    // Restarted after each page (size and hasMore are keys), so a list still at its end asks again.
    LaunchedEffect(userId, selectedTab.value, currentSize, tabHasMore.value) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()
            tabHasMore.value && !tabLoading.value && !tabLoadingMore.value &&
                last != null && last.index >= info.totalItemsCount - 3
        }
            .distinctUntilChanged()
            .collect(
                ProfileTabLoadEmitter<Unit>(
                    tabPage, selectedTab, userRepository, userId, tabLoadingMore, tabLoading, tabHasMore,
                    apps, context, hotPostRepository, posts, comments
                )
            )
    }

    Scaffold(
        modifier = modifier,
        topBar = { ProfileAppBarContent(profile, onBack)() },
    ) { inner ->
        val user = profile.value
        when {
            user == null && loading.value -> {
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            user == null -> {
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    Text(
                        text = errorMessage.value ?: "加载失败",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

            else -> {
                val displayName = user.nickname.ifBlank { user.username }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    item(key = "hero") {
                        with(ProfileHeroItemContent(displayName, user)) { invoke() }
                    }
                    stats.value?.let { profileStats ->
                        item(key = "stats") {
                            with(
                                ProfileStatsItemContent(
                                    profileStats, selectedTab, onOpenFollowingList, userId, onOpenFollowersList
                                )
                            ) { invoke() }
                        }
                    }
                    // Following needs a signed-in viewer and makes no sense on one's own page.
                    if (!isSelf.value && currentUserIsLoggedIn) {
                        item(key = "follow") {
                            FollowButton(
                                following = isFollowing.value,
                                busy = followBusy.value,
                                onClick = {
                                    scope.launch {
                                        followBusy.value = true
                                        userRepository.toggleFollow(userId)
                                            .onSuccess { (following, newStats) ->
                                                isFollowing.value = following
                                                newStats?.let { stats.value = it }
                                            }
                                            .onFailure { showErrorToast(context, it, "操作失败") }
                                        followBusy.value = false
                                    }
                                },
                            )
                        }
                    }
                    item(key = "tabs") {
                        TabRow(selectedTabIndex = selectedTab.value.ordinal) {
                            UserProfileTab.entries.forEach { tab ->
                                Tab(
                                    selected = selectedTab.value == tab,
                                    onClick = { selectedTab.value = tab },
                                    text = { Text(tab.title) },
                                )
                            }
                        }
                    }
                    when (selectedTab.value) {
                        UserProfileTab.Apps -> items(apps.value, key = { "app_${it.id}" }) { item ->
                            UserSoftwareListItem(
                                item = item,
                                onGameClick = { ProfileGameClickHandler(onOpenSoftwareDetail)(item.id) },
                            )
                        }

                        UserProfileTab.Posts -> items(posts.value, key = { "post_${it.id}" }) { post ->
                            UserPostListItem(
                                post = post,
                                onClick = { onOpenHotPostDetail(post.id) },
                                onLikeClick = ToggleLikeClick(scope, hotPostRepository, post, posts, context),
                                onAuthorClick = AuthorClick(post, userId, onOpenUserProfile),
                            )
                        }

                        UserProfileTab.Comments -> items(comments.value, key = { "comment_${it.id}" }) { comment ->
                            UserCommentListItem(
                                item = comment,
                                onGameClick = { softwareId -> ProfileGameClickHandler(onOpenSoftwareDetail)(softwareId) },
                            )
                        }
                    }
                    when {
                        tabLoading.value -> item(key = "tab_loading") { ListFooterSpinner() }
                        currentSize == 0 -> item(key = "tab_empty") {
                            Box(
                                Modifier.fillMaxWidth().padding(vertical = 32.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "暂无${selectedTab.value.title}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                    if (tabLoadingMore.value) {
                        item(key = "tab_load_more") { ListFooterSpinner() }
                    }
                }
            }
        }
    }
}

/**
 * Loads the profile page of [userId] into the given holders; a failure only sets [errorMessage].
 */
internal suspend fun loadProfile(
    userRepository: UserRepository,
    userId: String,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    profile: MutableState<PublicUserProfileDto?>,
    stats: MutableState<UserProfileStatsDto?>,
    isSelf: MutableState<Boolean>,
    isFollowing: MutableState<Boolean>,
) {
    loading.value = true
    errorMessage.value = null
    userRepository.fetchUserProfile(userId)
        .onSuccess { page ->
            profile.value = page.user
            stats.value = page.stats
            isSelf.value = page.isSelf
            isFollowing.value = page.isFollowing
        }
        .onFailure { errorMessage.value = it.userFacingMessage("加载失败") }
    loading.value = false
}

/**
 * Loads [page] of the selected tab. A first page replaces that tab's list; an append is dropped
 * while another load runs or after the last page, and adds only ids not yet shown.
 */
internal suspend fun loadCurrentTabPage(
    selectedTab: MutableState<UserProfileTab>,
    userRepository: UserRepository,
    userId: String,
    tabLoadingMore: MutableState<Boolean>,
    tabLoading: MutableState<Boolean>,
    tabHasMore: MutableState<Boolean>,
    apps: MutableState<List<SoftwareDisplayItem>>,
    tabPage: MutableIntState,
    context: Context,
    hotPostRepository: HotPostRepository,
    posts: MutableState<List<HotPostDto>>,
    comments: MutableState<List<UserProfileCommentDto>>,
    page: Int,
    append: Boolean,
) {
    if (append) {
        if (tabLoadingMore.value || tabLoading.value || !tabHasMore.value) return
        tabLoadingMore.value = true
    } else {
        tabLoading.value = true
    }
    val result: Result<Boolean> = when (selectedTab.value) {
        UserProfileTab.Apps -> userRepository.fetchUserSoftware(userId, page).map { data ->
            apps.value = merge(apps.value, data.items, append) { it.id }
            data.hasMore
        }

        UserProfileTab.Posts -> hotPostRepository.fetchPosts(tab = "latest", userId = userId, page = page).map { data ->
            posts.value = merge(posts.value, data.items, append) { it.id }
            data.hasMore
        }

        UserProfileTab.Comments -> userRepository.fetchUserComments(userId, page).map { data ->
            comments.value = merge(comments.value, data.items, append) { it.id }
            data.hasMore
        }
    }
    result
        .onSuccess { hasMore ->
            tabHasMore.value = hasMore
            tabPage.intValue = page
        }
        .onFailure { showErrorToast(context, it, if (append) "加载更多失败" else "加载失败") }
    if (append) tabLoadingMore.value = false else tabLoading.value = false
}

private fun <T> merge(current: List<T>, incoming: List<T>, append: Boolean, id: (T) -> String): List<T> {
    if (!append) return incoming
    val seen = current.map(id).toSet()
    return current + incoming.filterNot { id(it) in seen }
}

/** A blank bio shows the default line. */
internal fun displayBio(bio: String): String = bio.trim().ifBlank { DEFAULT_USER_BIO }

/**
 * 资料头图：背景图（无则渐变）、头像（会员带光环）、昵称与会员标识、用户名和签名。
 */
@Composable
internal fun ProfileHeroSection(
    displayName: String,
    username: String,
    bio: String,
    avatarUrl: String?,
    bannerUrl: String?,
    isMember: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(modifier = Modifier.fillMaxWidth().height(196.dp)) {
            val bannerModifier = Modifier.fillMaxWidth().height(150.dp)
            if (!bannerUrl.isNullOrBlank()) {
                AsyncImage(
                    model = bannerUrl,
                    contentDescription = null,
                    modifier = bannerModifier,
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    modifier = bannerModifier.background(
                        Brush.linearGradient(
                            listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.tertiaryContainer)
                        )
                    )
                )
            }
            val avatarModifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 20.dp)
                .size(88.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface)
                .memberAvatarRing(enabled = isMember, strokeWidth = 3.dp)
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = "头像",
                    modifier = avatarModifier,
                    contentScale = ContentScale.Crop,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.usertx),
                    contentDescription = "头像",
                    modifier = avatarModifier,
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isMember) {
                    Spacer(Modifier.width(8.dp))
                    MemberBadgeChip(compact = true)
                }
            }
            Text(
                text = "@$username",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = bio,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * 统计行：应用、帖子、关注、粉丝，各自可点。
 */
@Composable
internal fun ProfileStatsRow(
    stats: UserProfileStatsDto,
    onAppsClick: () -> Unit,
    onPostsClick: () -> Unit,
    onFollowingClick: () -> Unit,
    onFollowersClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        StatCell("应用", stats.softwareCount, onAppsClick)
        StatCell("帖子", stats.hotPostCount, onPostsClick)
        StatCell("关注", stats.followingCount, onFollowingClick)
        StatCell("粉丝", stats.followerCount, onFollowersClick)
    }
}

@Composable
private fun StatCell(label: String, count: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = count.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun FollowButton(following: Boolean, busy: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        if (following) {
            OutlinedButton(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("已关注")
            }
        } else {
            Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("关注")
            }
        }
    }
}

/**
 * 用户应用列表项：图标、名称、分类与评分；点击打开详情。
 */
@Composable
internal fun UserSoftwareListItem(
    item: SoftwareDisplayItem,
    onGameClick: () -> Unit,
) {
    ProfileListCard(onClick = onGameClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = item.iconUrl,
                contentDescription = null,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = item.name,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = listOf(item.platformLabel, item.category).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = "★ %.1f".format(item.rating),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * 用户评论列表项：评论内容、时间，以及所评游戏（点击打开游戏详情）。
 */
@Composable
internal fun UserCommentListItem(
    item: UserProfileCommentDto,
    onGameClick: (String) -> Unit,
) {
    ProfileListCard(onClick = null) {
        Text(text = item.content, style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            item.software?.let { software ->
                Text(
                    text = "评论于《${software.title}》",
                    modifier = Modifier.weight(1f).clickable { onGameClick(software.id) },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = item.comdate,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 用户帖子列表项：作者、标题、正文摘要与点赞。
 */
@Composable
private fun UserPostListItem(
    post: HotPostDto,
    onClick: () -> Unit,
    onLikeClick: () -> Unit,
    onAuthorClick: () -> Unit,
) {
    ProfileListCard(onClick = onClick) {
        Text(
            text = post.author.nickname.ifBlank { post.author.username },
            modifier = Modifier.clickable(onClick = onAuthorClick),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (post.title.isNotBlank()) {
            Text(
                text = post.title,
                modifier = Modifier.padding(top = 4.dp),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = post.content,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onLikeClick) {
                Icon(
                    imageVector = if (post.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (post.liked) "取消点赞" else "点赞",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            Text(text = post.likeCount.toString(), style = MaterialTheme.typography.labelMedium)
            Text(
                text = "回复 ${post.replyCount}",
                modifier = Modifier.padding(start = 16.dp),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ProfileListCard(onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) { content() }
    }
}

@Composable
private fun ListFooterSpinner() {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
