/*
 * Shows the detail page for one external resource and lets the user start its download. The main
 * composable first fills its state with the item passed in. Three LaunchedEffect blocks then fetch
 * fuller detail from the repository, read the latest stored download task for the resource's
 * software id, and load the first page of reviews the first time the comments tab is shown. A
 * spinner fills the page until the detail fetch ends; after that comes a list with a header, a tab
 * row and the selected tab's content. The download button hands shared state holders to
 * StartDownloadAction.
 */
package com.mz.game.feature.external

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ExternalResourceReviewDto
import com.mz.game.data.repository.ExternalResourceRepository
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.download.AppDownloadManager
import com.mz.game.feature.download.ensureStoragePermission
import com.mz.game.ui.component.ExternalResourceImage
import com.mz.game.ui.component.ExternalUserAvatar
import com.mz.game.ui.component.PlatformBadge
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.launch

/**
 * The default repository is remembered, so one instance lives as long as this composable stays in
 * composition; callers can pass their own instead.
 */
@Composable
fun ExternalResourceDetailScreen(
    item: ExternalResourceDisplayItem,
    onBackClick: () -> Unit,
    onOpenDownloadManager: () -> Unit = {},
    modifier: Modifier = Modifier,
    repository: ExternalResourceRepository = remember { ExternalResourceRepository() }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var selectedTab by remember { mutableIntStateOf(0) }
    // Detail starts as the item passed in and is keyed by item.id, so the title bar can show the
    // name before the fetch returns, and a new item resets it. The holder itself is kept because
    // StartDownloadAction and LazyItemContent receive it rather than its value.
    val detailState = remember(item.id) { mutableStateOf(item) }
    var detail by detailState
    var loadingDetail by remember(item.id) { mutableStateOf(true) }
    var reviews by remember(item.id) { mutableStateOf<List<ExternalResourceReviewDto>>(emptyList()) }
    var reviewsLoading by remember(item.id) { mutableStateOf(false) }
    // reviewsLoaded is set only after a successful fetch, so a failed load is tried again the next
    // time the comments tab is selected.
    var reviewsLoaded by remember(item.id) { mutableStateOf(false) }
    // Download status and the pending flag are held as State objects so the download action can
    // write them from outside this function.
    val downloadTaskStatusState = remember { mutableStateOf<DownloadStatus?>(null) }
    var downloadTaskStatus by downloadTaskStatusState
    val pendingDownloadState = remember { mutableStateOf(false) }
    val pendingDownload by pendingDownloadState

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }
    val storagePermissionSettingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    // On failure, detail keeps the passed item and loadingDetail still turns false, so after an
    // error toast the page falls back to the summary data. The effect restarts if either the id or
    // the sourceId changes.
    LaunchedEffect(item.id, item.sourceId) {
        loadingDetail = true
        repository.fetchResourceDetail(item.sourceId, item.id)
            .onSuccess { detail = it }
            .onFailure { showErrorToast(context, it, it.message) }
        loadingDetail = false
    }

    // Keyed on the download id, so this runs once for the first item and again if the fetched
    // detail carries a different id. A missing task leaves the status null.
    LaunchedEffect(detail.softwareIdForDownload) {
        val task = AppDownloadManager.getLatestTask(detail.softwareIdForDownload)
        downloadTaskStatus = task?.let { DownloadStatus.fromStorage(it.status) }
    }

    // Reviews load lazily: nothing happens on the Info tab or once reviewsLoaded is true. Only
    // page 1 is requested, and its list replaces the current reviews.
    LaunchedEffect(selectedTab, detail.id) {
        if (selectedTab != DetailTab.Comments.ordinal || reviewsLoaded) return@LaunchedEffect
        reviewsLoading = true
        repository.fetchResourceReviews(detail.sourceId, detail.id, page = 1)
            .onSuccess {
                reviews = it.reviews
                reviewsLoaded = true
            }
            .onFailure { showErrorToast(context, it, it.message) }
        reviewsLoading = false
    }

    // ensureStoragePermission gets the permission and settings launchers plus a callback. The
    // callback launches a coroutine that builds StartDownloadAction and invokes it with that
    // coroutine's scope.
    fun startDownload() {
        ensureStoragePermission(context, storagePermissionSettingsLauncher, permissionLauncher) {
            scope.launch {
                StartDownloadAction(
                    repository, pendingDownloadState, detailState, context, downloadTaskStatusState,
                    storagePermissionSettingsLauncher, permissionLauncher,
                )(this)
            }
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    DetailAppBarTitle(detail)
                },
                navigationIcon = { DetailBackButton(onBackClick) },
                actions = { DetailDownloadAction(onOpenDownloadManager) }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = { if (!pendingDownload) startDownload() }) {
                // While pendingDownload is true the label changes and the onClick guard ignores
                // taps, so no second download starts until the flag goes false again.
                Text(if (pendingDownload) "准备下载…" else "下载")
            }
        },
        floatingActionButtonPosition = FabPosition.Center
    ) { innerPadding ->
        if (loadingDetail) {
            // The whole content area is a centered spinner until the detail fetch finishes,
            // whether it succeeds or fails.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The 88dp bottom padding lets the last row scroll above the centered floating button.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentPadding = PaddingValues(bottom = 88.dp)
            ) {
                // Header and tabs share one lazy item, so they scroll as one block above the tab
                // content.
                item {
                    ExternalDetailHeader(detail)
                    TabRow(selectedTabIndex = selectedTab) {
                        DetailTab.entries.forEachIndexed { index, tab ->
                            Tab(
                                selected = selectedTab == index,
                                onClick = { selectedTab = index },
                                text = { Text(tab.label) })
                        }
                    }
                }

                // selectedTab is an index into DetailTab.entries, and the tab row above is built
                // from the same entries in the same order, so index and tab stay in step.
                when (DetailTab.entries[selectedTab]) {
                    DetailTab.Info -> item { DetailInfoItem(detail) }
                    DetailTab.Comments -> when {
                        // The spinner shows only while a load is running and no reviews are held
                        // yet.
                        reviewsLoading && reviews.isEmpty() ->
                            item { ReviewsLoadingItem() }

                        // An empty list after loading, including after a failed fetch, shows the
                        // empty item. Reviews are keyed by id, so ids must be unique within the
                        // list, since LazyColumn rejects duplicate keys.
                        reviews.isEmpty() -> item { NoReviewsItem() }
                        else -> items(reviews.size, key = { reviews[it].id }) { index ->
                            LazyItemContent(reviews, detailState)(this, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the icon beside the name, platform, rating, download count, size and uploader of the
 * resource.
 */
@Composable
private fun ExternalDetailHeader(
    item: ExternalResourceDisplayItem,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        ExternalResourceImage(
            url = item.iconUrl,
            hubId = item.sourceId,
            contentDescription = item.name,
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(18.dp)),
            scale = ContentScale.Crop
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // A blank platform label falls back to "Android".
            PlatformBadge(item.platformLabel.ifBlank { "Android" })
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Star, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                // Rating and rating count are shown exactly as the item holds them, with no
                // rounding here.
                Text(" ${item.rating} (${item.ratingCount}评)")
            }
            Text(
                "${item.downloadCount} 次下载 · ${item.packageSize}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The uploader line is left out when the name is blank.
            if (item.uploaderName.isNotBlank()) {
                Text(
                    "发布：${item.uploaderName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws one review with its avatar, name, star score, date, text and any preview replies. The
 * sourceId is passed to the avatar loader along with the URL.
 */
@Composable
internal fun ExternalReviewCard(
    dto: ExternalResourceReviewDto,
    sourceId: String
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ExternalUserAvatar(
                dto.userAvatar,
                sourceId,
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                scale = ContentScale.Crop
            )
            Column(modifier = Modifier.padding(start = 10.dp)) {
                // A blank nickname falls back to userName, but a null nickname shows an empty
                // name. For example, nickname "" with userName "u1" shows "u1", while nickname
                // null shows "".
                Text(dto.userNickname?.ifBlank { dto.userName } ?: "", fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The score is clamped to 0..5 stars: a score of 7 draws five stars and -1
                    // draws none.
                    repeat(dto.score.coerceIn(0, 5)) {
                        Icon(
                            Icons.Rounded.Star,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    // The date text follows the stars, after a dot separator, only when createdAt
                    // is not null.
                    dto.createdAt?.let {
                        Text(
                            " · $it",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
        Text(dto.content, modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodyMedium)
        // A null reply list draws nothing. Each reply gets a lightly tinted card, and a null
        // nickname is shown as empty.
        dto.previewReplies?.forEach { reply ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
                )
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(
                        reply.userNickname ?: "",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(reply.content, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
