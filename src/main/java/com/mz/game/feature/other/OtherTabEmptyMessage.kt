/*
 * Shows the inline empty-list message. It uses the no-results wording when a non-blank keyword was
 * applied and the nothing-under-this-sort wording otherwise, so a keyword of only spaces counts as
 * none.
 */
package com.mz.game.feature.other

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.composables.icons.lucide.Inbox
import com.composables.icons.lucide.Lucide

@Composable
internal fun OtherTabEmptyMessage(
    appliedKeyword: String
) {
    OtherTabInlineMessage(
        icon = { Icon(imageVector = Lucide.Inbox, contentDescription = null) },
        title = if (appliedKeyword.isNotBlank()) "未找到相关资源" else "暂无资源",
        description = if (appliedKeyword.isNotBlank()) {
            "试试更换关键词或排序方式"
        } else {
            "当前排序下还没有内容"
        }
    )
}
