package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonObject
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.home.HomeSection
import java.io.File

class AgentToolHost(
    private val workspace: File
) {

    private fun normalizePlatform(raw: String): String? {
        val text = raw.trim().lowercase()
        // Null means no platform filter.
        if (text.isBlank() || text == "all" || text == "全部") return null
        // Branch order decides ties: text containing both "android" and "win" maps to "android".
        // Unknown text passes through unchanged.
        return when {
            text.contains("android") || text.contains("安卓") || text == "apk" -> "android"
            text.contains("pc") || text.contains("电脑") || text.contains("win") -> "pc"
            else -> text
        }
    }

    private fun parseHomeSection(raw: String): HomeSection =
        when (raw.trim().lowercase()) {
            "week-downloads", "周榜", "周下载" -> HomeSection.WeekDownloads
            "top-rated", "评分", "高分" -> HomeSection.TopRated
            "latest", "new", "最新" -> HomeSection.Latest
            else -> HomeSection.MostLiked
        }

    private fun formatSoftwarePage(
        title: String,
        items: List<SoftwareDisplayItem>,
        total: Int
    ): String {
        if (items.isEmpty()) return "云岚资源库中没有找到结果（$title）。不要编造库外软件。"
        return buildString {
            // A total of zero or less falls back to the item count, e.g. total 0 with 5 items
            // shows 共5条.
            append("来源：云岚资源库 · $title · 共${total.takeIf { it > 0 } ?: items.size}条")
            appendLine()
            items.forEachIndexed { index, item ->
                append("${index + 1}. ${item.name} | id=${item.id} | 平台=${item.platformLabel}")
                val category = item.category.ifBlank { item.tag }
                append(" | 分类=$category")
                if (item.rating > 0f) append(" | 评分=${item.rating}")
                if (item.downloadCount > 0) append(" | 下载=${item.downloadCount}")
                if (item.packageSize.isNotBlank()) append(" | 大小=${item.packageSize}")
                if (item.tags.isNotEmpty()) append(" | 标签=${item.tags.take(6).joinToString("、")}")
                // Whitespace is collapsed so each item stays on one line.
                val summary = item.summary.ifBlank { item.intro }
                    .replace(Regex("\\s+"), " ")
                    .trim()
                if (summary.isNotBlank()) append(" | 简介=${summary.take(80)}")
                appendLine()
            }
            append("回答时只使用以上条目，并带上名称和平台。")
        }
    }

    private fun extractSoftwareKeywords(query: String): List<String> {
        val normalized = query.lowercase()
            .replace(Regex("\\s+"), " ")
            .trim()
        if (normalized.isBlank()) return emptyList()
        val keywords = linkedSetOf<String>()

        // 优先匹配功能短语，并从剩余文本中移除
        var remaining = normalized
        // Longest phrases go first so a longer phrase is matched before any shorter phrase inside
        // it, and each match is blanked out of `remaining` so its characters are not split into
        // more keywords.
        SOFTWARE_FEATURE_PHRASES.sortedByDescending { it.length }.forEach { phrase ->
            if (remaining.contains(phrase)) {
                keywords += phrase
                remaining = remaining.replace(phrase, " ")
            }
        }

        // 保留由英文字母与数字组成的词，如品牌或专名
        Regex("[a-z0-9][a-z0-9+._-]{1,}").findAll(normalized).forEach { match ->
            val word = match.value
            if (word.length >= 2 && word !in SOFTWARE_SEARCH_STOPWORDS) keywords += word
        }

        // Stopwords are removed longest first so "有没有" is removed whole before "有" or "个" can
        // split it.
        SOFTWARE_SEARCH_STOPWORDS.sortedByDescending { it.length }.forEach { stop ->
            remaining = remaining.replace(stop, " ")
        }
        remaining.split(Regex("[\\s/|,，、·•的了吗呢啊吧呀嘛]+"))
            .map { it.trim() }
            .filter { it.length in 2..12 && it !in SOFTWARE_SEARCH_STOPWORDS }
            .forEach { keywords += it }

        // A short query of 2 to 12 characters is also kept whole, after the pieces.
        if (normalized.length in 2..12) keywords += normalized

        // The linked set drops duplicates and keeps insertion order, so phrases come first; at
        // most 8 keywords are returned.
        return keywords.take(8)
    }

    companion object {
        private val SOFTWARE_SEARCH_STOPWORDS = setOf(
            "帮我", "给我", "找", "搜索", "推荐", "软件", "工具", "一个", "个", "能", "可以", "有没有", "有个",
            "电脑", "安卓", "手机", "游戏", "应用", "app", "的", "地", "得", "了", "吗", "呢", "啊",
            "想", "要", "需要", "用", "做", "下载"
        )

        private val SOFTWARE_FEATURE_PHRASES = listOf(
            "画面翻转", "屏幕翻转", "屏幕旋转", "画面旋转", "方向锁定", "翻转屏幕",
            "镜像同屏", "远程控制", "触摸鼠标", "3d文件", "模型查看", "图片处理",
            "视频下载", "下载视频", "音视频转换", "音频转换", "文件加密",
            "多任务切换", "界面美化", "锁屏键", "震动反馈", "电量检测", "配置检测",
            "悬浮窗", "后台管理", "网络监测", "文件夹监控", "屏幕分辨率", "快捷方式",
            "进程管理", "剪贴板", "google play", "bilibili", "8bitdo"
        )
    }
}
