package com.mz.game.feature.review

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.canReview
import com.mz.game.data.repository.ReviewRepository

/**
 * 审核中心（管理员 / 审核员）：待审应用、热点、评论三个队列，通过或附原因退回。
 * The shell offers the entry only when canReview() holds; the screen checks the signed-in user
 * again and shows no queue to anyone else (the server answers 403 to them as well).
 * A submission's package and a post's attachment download through the download manager
 * (startPackageDownload / HotFileDownloadAction).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewCenterScreen(
    onBack: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenUserProfile: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    reviewRepository: ReviewRepository = remember { ReviewRepository() },
) {
    val context = LocalContext.current
    // null until the local user table has answered; then whether that user may review.
    val allowed by produceState<Boolean?>(initialValue = null) {
        value = UserDatabase.getInstance(context).userDao().getLoggedInUser()?.canReview() == true
    }
    var selectedTab by rememberSaveable { mutableStateOf(ReviewTab.Software) }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("审核中心") },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                actions = { IconButton(onClick = onOpenDownloads) { DownloadIcon() } },
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (allowed) {
                null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                false -> Text(
                    "仅管理员或审核员可使用审核中心",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                true -> Column(modifier = Modifier.fillMaxSize()) {
                    TabRow(selectedTabIndex = selectedTab.ordinal) {
                        ReviewTab.entries.forEach { tab ->
                            Tab(
                                selected = tab == selectedTab,
                                onClick = { selectedTab = tab },
                                text = { Text(tab.title) },
                            )
                        }
                    }
                    when (selectedTab) {
                        ReviewTab.Software -> ReviewSoftwareTab(reviewRepository, onOpenUserProfile)
                        ReviewTab.Hot -> ReviewHotTab(reviewRepository, onOpenUserProfile)
                        ReviewTab.Comment -> ReviewCommentTab(reviewRepository, onOpenUserProfile)
                    }
                }
            }
        }
    }
}

/** Toasts the server's verdict text; a failure toasts its own message. */
internal fun Result<String>.toastOutcome(context: Context, fallback: String): Boolean {
    onSuccess { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    onFailure { com.mz.game.utils.showErrorToast(context, it, fallback) }
    return isSuccess
}
