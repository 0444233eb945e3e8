/*
 * Names the download path ids and maps a chosen path to the path sent to prepare, to a thread
 * count and to a start label. The overspeed and member checks also match any path beginning with
 * "accelerated". The stable-path checks come first, so that the stable variants resolve to
 * single-threaded downloads.
 */
package com.mz.game.download

object DownloadPathIds {
    const val STANDARD = "standard"
    const val STANDARD_STABLE = "standard_stable"
    const val MEMBER = "accelerated"
    const val MEMBER_STABLE = "accelerated_stable"

    /** standard_stable 在 prepare 时按 standard 处理。 */
    fun resolvePreparePath(path: String): String =
        if (path == STANDARD_STABLE) STANDARD else path

    fun isStableSingleThread(path: String): Boolean =
        path == STANDARD_STABLE || path == MEMBER_STABLE

    fun isOverspeedPath(path: String): Boolean {
        // Needed because "accelerated_stable" starts with "accelerated" and would otherwise count
        // as overspeed.
        if (isStableSingleThread(path)) return false
        return path == STANDARD || path == MEMBER ||
            path.startsWith("accelerated")
    }

    fun isMemberPath(path: String): Boolean =
        path == MEMBER || path == MEMBER_STABLE ||
            path.startsWith("accelerated")

    /**
     * 多线程下载线程数。优先服务器 [serverThreadCount]，缺省则按通道默认并发。
     */
    fun resolveTaskThreadCount(
        selectedPath: String,
        fileHash: String?,
        serverThreadCount: Int?,
    ): Int {
        // Worked cases: stable paths give 1. For "accelerated" with no server value the result is
        // 16, and a server value of 1 is raised to 2. For "standard" with no server value it is 8.
        // Any other path gives 1 without a file hash; with a hash it uses the server value
        // (minimum 1) or 6.
        if (isStableSingleThread(selectedPath)) return 1
        if (isOverspeedPath(selectedPath)) {
            val defaultThreads = if (isMemberPath(selectedPath)) 16 else 8
            return serverThreadCount?.coerceAtLeast(2) ?: defaultThreads
        }
        if (fileHash.isNullOrBlank()) return 1
        return serverThreadCount?.coerceAtLeast(1) ?: 6
    }

    fun displayLabel(path: String): String = when (path) {
        STANDARD_STABLE -> "稳定单线程下载已开始"
        MEMBER_STABLE -> "赞赏稳定下载已开始"
        MEMBER -> "赞赏超速下载已开始"
        STANDARD -> "普通超速下载已开始"
        else -> "下载已开始"
    }
}
