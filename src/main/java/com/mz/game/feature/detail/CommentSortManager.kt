/*
 * Holds a single app-wide comment sort type and exposes it read-only, so subscribers only observe
 * the values that switchSortType accepts.
 */
package com.mz.game.feature.detail

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局评论排序状态管理器
 * 管理评论列表的排序方式，并通知订阅者排序变更。
 */
object CommentSortManager {

    private val _sortTypeFlow = MutableStateFlow("1") // 默认排序类型 "1"
    /**
     * 排序类型流，供订阅者监听
     */
    val sortTypeFlow: StateFlow<String> = _sortTypeFlow.asStateFlow()

    /**
     * 切换评论排序方式
     * @param type 排序类型，仅接受 "1" 或 "2"，其他值忽略
     */
    fun switchSortType(type: String) {
        if (type in listOf("1", "2")) {
            // Assigning the current value again emits nothing, because StateFlow skips equal
            // values.
            _sortTypeFlow.value = type
        }
    }
}
