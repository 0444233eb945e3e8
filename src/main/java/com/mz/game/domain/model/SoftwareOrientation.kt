/*
 * Decides whether a piece of software is for a general or an adult audience, and only GENERAL
 * counts as publicly listed. fromApiValue parses a stored or API value. classify instead infers
 * the audience from the title, description, tags and category. It checks keyword lists in a fixed
 * priority order, then falls back to the category and finally to ADULT.
 */
package com.mz.game.domain.model

import java.util.Locale

/**
 * 软件目标受众。
 *
 * 公开软件库只展示 [GENERAL]。
 */
enum class SoftwareOrientation(val apiValue: String, val label: String) {
    GENERAL("general", "大众级"),
    ADULT("adult", "成人级");

    val isPubliclyListed: Boolean
        get() = this == GENERAL

    companion object {
        fun fromApiValue(value: String?): SoftwareOrientation {
            val normalized = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // Null or blank input becomes an empty string and, like any unrecognized value, yields
            // ADULT; " General " normalizes to "general" and gives GENERAL.
            return when (normalized) {
                GENERAL.apiValue, "大众", "大众级" -> GENERAL
                ADULT.apiValue, "成人", "成人级" -> ADULT
                else -> ADULT
            }
        }

        fun classify(
            title: String,
            description: String = "",
            tags: List<String> = emptyList(),
            categoryName: String = "",
        ): SoftwareOrientation {
            // Keywords are matched against this lowercased text, so entries must stay
            // lowercase; the full-width plus is folded so "18＋" matches "18+".
            val text = listOf(title, description, tags.joinToString(" "), categoryName)
                .joinToString("\n")
                .lowercase(Locale.ROOT)
                .replace('＋', '+')

            // 强成人关键词优先于大众关键词。
            if (STRONG_ADULT_KEYWORDS.any { text.containsKeyword(it) }) return ADULT
            // The general and weak-adult lists use plain substring matching and are checked in
            // this order, so a title like "巨乳工具" has no strong keyword, hits "工具" first and
            // becomes GENERAL.
            if (GENERAL_KEYWORDS.any { text.contains(it) }) return GENERAL
            if (WEAK_ADULT_KEYWORDS.any { text.contains(it) }) return ADULT
            // The category sets compare the raw categoryName rather than the lowercased text, so
            // the name must match exactly: "3D互动" matches, "3d互动" does not.
            if (categoryName in ADULT_CATEGORIES) return ADULT
            if (categoryName in GENERAL_CATEGORIES) return GENERAL

            // 未知内容默认按不公开处理
            return ADULT
        }

        private val STRONG_ADULT_KEYWORDS = listOf(
            "18+", "r18", "nsfw", "h版", "h游", "黄油", "拔作", "里番", "工口", "色情",
            "无码", "步兵", "骑兵", "有码", "ntr", "寝取", "绿帽", "调教", "露出",
            "中出", "内射", "乱伦", "近亲", "sm", "捆绑", "束缚", "雌小鬼", "痴女",
            "榨精", "肉便器", "群交", "3p", "援交", "全裸", "做爱", "性交", "虫姦",
            "睡姦", "机械姦", "触手", "异种", "怀孕", "小马拉大车", "老牛吃嫩草",
            "冷狐", "取寝", "绿奴", "同人h",
        )

        private val WEAK_ADULT_KEYWORDS = listOf(
            "巨乳", "贫乳", "爆乳", "萝莉", "动态cg", "触摸互动", "堕落", "性转",
            "后宫", "制服",
        )

        private val GENERAL_KEYWORDS = listOf(
            "全年龄", "全年齢", "12+", "16+", "实用软件", "解压", "工具", "vpn",
            "翻墙", "机场", "播放器", "浏览器", "输入法", "启动器",
        )

        private val ADULT_CATEGORIES = setOf("视觉剧情", "养成模拟", "3D互动")
        private val GENERAL_CATEGORIES = setOf("实用软件", "攻略其他")

        // Short keywords that only count when no Latin letter touches them, not inside other words.
        private val WHOLE_WORD_KEYWORDS = setOf("sm", "ntr", "h版", "h游")

        private fun String.containsKeyword(keyword: String): Boolean =
            if (keyword in WHOLE_WORD_KEYWORDS) {
                // The lookarounds reject only neighbouring Latin letters a-z in the lowercased
                // text, so "smart" or "asmr" do not match "sm", while "sm调教" or "3sm" do.
                Regex("(?<![a-z])${Regex.escape(keyword)}(?![a-z])").containsMatchIn(this)
            } else {
                contains(keyword)
            }
    }
}
