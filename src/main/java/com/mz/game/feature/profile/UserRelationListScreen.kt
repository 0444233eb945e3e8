/*
 * Shows a paged list of the accounts that follow a user, or that the user follows, chosen by mode.
 * The screen keeps all of its state in remembered MutableStates keyed by userId and mode. Two
 * effects drive loading: one resets the list and fetches page 1, and the other watches the scroll
 * position and asks for the next page. Both effects go through loadPage, which picks the
 * repository call by mode, replaces or extends the list, and sets the flags that the Scaffold body
 * reads to choose between a spinner, an error, an empty message or the list.
 */
package com.mz.game.feature.profile

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mz.game.R
import com.mz.game.data.remote.dto.UserRelationItemDto
import com.mz.game.data.repository.UserRepository
import com.mz.game.utils.showErrorToast
import com.mz.game.utils.userFacingMessage
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun UserRelationListScreen(
    userId: String,
    mode: UserRelationMode,
    onBack: () -> Unit,
    onOpenUserProfile: (String) -> Unit,
    modifier: Modifier = Modifier,
    userRepository: UserRepository = remember { UserRepository() }
) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // Every state holder is keyed by userId and mode, so opening another user or switching mode
    // starts from fresh values. isLoading starts true so the first frame shows the spinner rather
    // than the empty-list text before page 1 has been requested.
    val isLoading = remember(userId, mode) { mutableStateOf(true) }
    val isLoadingMore = remember(userId, mode) { mutableStateOf(false) }
    val errorMessage = remember(userId, mode) { mutableStateOf<String?>(null) }
    val users = remember(userId, mode) { mutableStateOf<List<UserRelationItemDto>>(emptyList()) }
    val hasMore = remember(userId, mode) { mutableStateOf(false) }
    val currentPage = remember(userId, mode) { mutableIntStateOf(0) }

    // Clears the list, page counter and hasMore before fetching page 1 with append false. In that
    // path loadPage sets isLoading and clears any previous error, so the body switches to the
    // spinner while the request runs.
    LaunchedEffect(userId, mode) {
        users.value = emptyList()
        currentPage.intValue = 0
        hasMore.value = false
        loadPage(
            mode = mode,
            userRepository = userRepository,
            userId = userId,
            isLoadingMore = isLoadingMore,
            isLoading = isLoading,
            hasMore = hasMore,
            errorMessage = errorMessage,
            users = users,
            currentPage = currentPage,
            context = context,
            page = 1,
            append = false
        )
    }

    // The keys include the list size, hasMore and the first-page loading flag. A change to any of them
    // restarts the collector, which re-evaluates the condition from scratch rather than waiting
    // for a change that distinctUntilChanged would pass through.
    LaunchedEffect(userId, mode, listState, users.value.size, hasMore.value, isLoading.value) {
        // Load the next page once the last visible item is within 3 items of the end
        snapshotFlow {
            // The check runs only when no request is in flight, more pages exist and the list is
            // non-empty. Example: with 20 rows, totalItemsCount is 20, so the check turns true
            // once the last visible index reaches 17. While the load-more row is shown it also
            // counts toward totalItemsCount.
            if (!isLoading.value &&
                !isLoadingMore.value &&
                hasMore.value &&
                users.value.isNotEmpty()
            ) {
                val state = listState.layoutInfo
                val lastVisible = state.visibleItemsInfo.lastOrNull()
                lastVisible != null && lastVisible.index >= state.totalItemsCount - 3
            } else {
                false
            }
        }
            .distinctUntilChanged()
            .collect { shouldLoadMore ->
                if (!shouldLoadMore) return@collect

                // Requests the page after the last one that succeeded. loadPage checks the loading
                // flags and hasMore again, because state may have changed between emission and
                // collection.
                loadPage(
                    mode = mode,
                    userRepository = userRepository,
                    userId = userId,
                    isLoadingMore = isLoadingMore,
                    isLoading = isLoading,
                    hasMore = hasMore,
                    errorMessage = errorMessage,
                    users = users,
                    currentPage = currentPage,
                    context = context,
                    page = currentPage.intValue + 1,
                    append = true
                )
            }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { UserRelationTitle(mode) },
                navigationIcon = { UserRelationBackButton(onBack) }
            )
        }
    ) { inner ->
        when {
            // The order of branches matters: loading wins over error, and error wins over empty. A
            // first-page load therefore hides any list that is already present.
            isLoading.value -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            errorMessage.value != null -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = errorMessage.value ?: "加载失败",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

            // Reached only after a successful first page with no items. The message depends on
            // mode.
            users.value.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (mode == UserRelationMode.Followers) "暂无粉丝" else "暂无关注",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            else -> {
                val relationUsers = users.value
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(inner),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // Rows are keyed by user id. Appended pages are filtered against the ids
                    // already present, so pages cannot bring in an id that is already shown.
                    items(relationUsers.size, key = { index -> relationUsers[index].id }) { index ->
                        val user = relationUsers[index]

                        UserRelationRow(
                            user = user,
                            onClick = { onOpenUserProfile(user.id) }
                        )
                    }

                    // The spinner row is added only while a next-page request runs. It sits after
                    // every user row and adds one to the item count used by the scroll threshold.
                    if (isLoadingMore.value) {
                        item(key = "user_relation_load_more") {
                            UserRelationLoadMore()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs one page request. The append flag selects which loading flag to use, whether items replace
 * or extend the list, and how a failure is reported. The flag is reset after either a success or a
 * failure result.
 */
private suspend fun loadPage(
    mode: UserRelationMode,
    userRepository: UserRepository,
    userId: String,
    isLoadingMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    users: MutableState<List<UserRelationItemDto>>,
    currentPage: MutableIntState,
    context: Context,
    page: Int,
    append: Boolean
) {
    if (append) {
        // A duplicate or stale trigger returns here without changing any state. This keeps
        // next-page requests from overlapping each other or a first-page load.
        if (isLoadingMore.value || isLoading.value || !hasMore.value) return
        isLoadingMore.value = true
    } else {
        isLoading.value = true
        errorMessage.value = null
    }

    val result = when (mode) {
        UserRelationMode.Followers -> userRepository.fetchFollowers(userId = userId, page = page)
        UserRelationMode.Following -> userRepository.fetchFollowing(userId = userId, page = page)
    }

    result
        .onSuccess { pageData ->
            if (append) {
                // Compares by id to drop users that are already listed, such as rows that shifted
                // onto a later page on the server.
                val existingIds = users.value.map { it.id }.toSet()
                val newUsers = pageData.items.filterNot { it.id in existingIds }
                users.value = users.value + newUsers
                // Paging also stops when a page adds nothing new. Example: 20 rows are shown and
                // page 2 returns 20 items that are all already present, so newUsers is empty and
                // hasMore becomes false even if the server reports more pages.
                hasMore.value = pageData.hasMore && newUsers.isNotEmpty()
            } else {
                users.value = pageData.items
                hasMore.value = pageData.hasMore
            }
            // The page counter advances only on success. A failed next-page request is therefore
            // retried with the same page number when the scroll condition fires again.
            currentPage.intValue = page
            errorMessage.value = null
        }
        .onFailure {
            // A failed next-page request only shows a toast and keeps the current list on screen.
            // A failed first page stores a message, and the body then shows it full-screen instead
            // of the list.
            if (append) {
                showErrorToast(context, it, "加载更多失败")
            } else {
                errorMessage.value = it.userFacingMessage("加载失败")
            }
        }

    // Clears only the flag that this call set, once the result has been handled.
    if (append) {
        isLoadingMore.value = false
    } else {
        isLoading.value = false
    }
}

/**
 * Shows one user as a clickable card with a 48dp circular avatar beside the name and, when
 * present, the handle.
 */
@Composable
private fun UserRelationRow(
    user: UserRelationItemDto,
    onClick: () -> Unit
) {
    val context = LocalContext.current

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Loads the avatar from its URL when one is given. A null or blank URL falls back to
            // the bundled drawable, so every row shows an image of the same size.
            if (!user.avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(user.avatarUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.usertx),
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                // Name fallback chain: the nickname, then the username when the nickname is blank,
                // then a fixed label. Example: nickname "" and username "abc" shows "abc"; if both
                // are blank, the fixed label is shown.
                Text(
                    text = user.nickname.ifBlank { user.username }.ifBlank { "用户" },
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The handle line is skipped for a blank username, so the card then shows only one
                // line of text.
                if (user.username.isNotBlank()) {
                    Text(
                        text = "@${user.username}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

/** 顶栏标题：粉丝 / 关注。 */
@Composable
private fun UserRelationTitle(mode: UserRelationMode) {
    Text(mode.title)
}

/**
 * Uses the auto-mirrored arrow, so the icon flips in right-to-left layouts. Tapping it only calls
 * onBack.
 */
@Composable
private fun UserRelationBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 列表底部的加载更多指示。 */
@Composable
private fun UserRelationLoadMore() {
    // A smaller spinner than the full-screen one, shown as the last list item while a next-page
    // request runs.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
