/*
 * Keeps trimmed per-task labels in an observable StateFlow map, and a blank or null label deletes
 * that task's entry.
 */
package com.mz.game.download

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 下载器侧展示用提示文字，按任务 ID 保存。
 */
object DownloadUiHints {
    private val _labels = MutableStateFlow<Map<String, String>>(emptyMap())
    val labels: StateFlow<Map<String, String>> = _labels.asStateFlow()

    /** 空白或 null 的文字会移除该任务的提示 */
    fun set(taskId: String, label: String?) {
        val v = label?.trim().orEmpty()
        // An unchanged label returns the current map, so no new map is built.
        _labels.update { m ->
            if (v.isEmpty()) m - taskId else if (m[taskId] == v) m else m + (taskId to v)
        }
    }

    fun clear(taskId: String) = set(taskId, null)
}
