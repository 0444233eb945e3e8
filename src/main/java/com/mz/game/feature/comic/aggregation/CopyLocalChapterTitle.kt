/*
 * Shows the local-items heading, choosing volume or chapter wording by kind and complete or
 * partial by info.complete.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.CopyLocalChapterTitle(info: CopyLocalInfo) {
    Text(
        text = when {
            // Order matters: the novel checks come first, so the generic chapter lines only catch
            // other kinds.
            info.kind == "novel" && info.complete -> "本机卷 · 已下载完成"
            info.kind == "novel" -> "本机卷 · 部分下载"
            info.complete -> "本机章节 · 已下载完成"
            else -> "本机章节 · 部分下载"
        },
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}
