/*
 * Supplies the factory for the playback engine and orders play addresses for playback.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import com.mz.game.data.remote.dongman.DongmanPlayResolve

/**
 * Passing applicationContext keeps the engine from holding on to the caller's activity context.
 */
fun buildDongmanPlaybackEngine(context: Context): DongmanPlaybackEngine =
    ExoDongmanPlaybackEngine(context.applicationContext)

/** 动漫优先低阶编码；忽略不可用地址。 */
fun preferSaferDongmanPlayAddresses(addresses: List<DongmanPlayResolve.PlayAddr>): List<DongmanPlayResolve.PlayAddr> =
    addresses.filter { it.url.isNotBlank() }.sortedBy { addr ->
        val t = "${addr.name} ${addr.url}".lowercase()
        // Addresses are sorted by ascending score, so low scores come first. For example, "1080
        // hevc" scores 100 and sorts after "720 h264" at -30. sortedBy is stable, so equal scores
        // keep their input order.
        var score = 0
        if ("4k" in t || "2160" in t || "超清" in t || "蓝光" in t) score += 100
        if ("hevc" in t || "h265" in t || "h.265" in t) score += 80
        if ("1080" in t || "高清" in t) score += 20
        if ("720" in t || "标清" in t || "480" in t || "360" in t) score -= 10
        if ("avc" in t || "h264" in t || "h.264" in t) score -= 20
        score
    }
