/*
 * Pairs each home list with its apiValue string and its on-screen title.
 */
package com.mz.game.feature.home

enum class HomeSection(val apiValue: String, val title: String) {
    Latest("latest", "最新"),
    MostLiked("most-liked", "最热"),
    WeekDownloads("week-downloads", "周下载榜"),
    TopRated("top-rated", "高分"),
}
