package com.mz.game.feature.upload

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 文件列表底部：加载中显示进度，否则显示「加载更多」按钮。 */
@Composable
internal fun CloudLoadMoreFooter(
    loadingMore: Boolean,
    onManualLoad: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loadingMore) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp))
        } else {
            TextButton(onClick = onManualLoad) { Text("加载更多") }
        }
    }
}

/** 把输入框的文字（去掉首尾空格）设为生效的搜索词。 */
internal fun applySearch(searchInput: MutableState<String>, appliedQuery: MutableState<String>) {
    appliedQuery.value = searchInput.value.trim()
}
