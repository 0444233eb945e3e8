/*
 * Two recommend browse modes, featured and by category, each with a label.
 */
package com.mz.game.feature.recommend

enum class RecommendBrowseMode(val label: String) {
    Featured("精选"),
    Category("分类"),
}
