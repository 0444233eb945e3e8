package com.mz.game.feature.notifications

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.NotificationRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.launch

/**
 * 通知页：顶栏（返回、全部已读）加 [NotificationsTabScreen] 列表。
 * 点击一条通知时先标记已读，再交给 [onNotificationClick] 跳转；未读数变化经 [onUnreadCountChanged] 回传。
 */
@Composable
fun NotificationsScreen(
    onBack: () -> Unit,
    onNotificationClick: (UserNotificationDto) -> Unit,
    onUnreadCountChanged: (Int) -> Unit,
    refreshKey: Int,
    modifier: Modifier = Modifier,
    repository: NotificationRepository = remember { NotificationRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var filter by remember { mutableStateOf(NotificationFilter.All) }
    // Both keys only grow, so their sum changes whenever either does and the list reloads.
    var localRefresh by remember { mutableIntStateOf(0) }
    var markingAll by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("通知") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(
                        enabled = !markingAll,
                        onClick = {
                            scope.launch {
                                markingAll = true
                                // Only the kind under the current filter is marked.
                                repository.markAllRead(filter.apiType)
                                    .onSuccess { message ->
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                        localRefresh += 1
                                    }
                                    .onFailure { showErrorToast(context, it, "操作失败") }
                                markingAll = false
                            }
                        },
                    ) {
                        Text("全部已读")
                    }
                },
            )
        },
    ) { innerPadding ->
        NotificationsTabScreen(
            onNotificationClick = onNotificationClick,
            onUnreadCountChanged = onUnreadCountChanged,
            refreshKey = refreshKey + localRefresh,
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            filter = filter,
            onFilterChanged = { filter = it },
            repository = repository,
        )
    }
}
