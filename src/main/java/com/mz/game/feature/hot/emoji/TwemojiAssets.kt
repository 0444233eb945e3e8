/*
 * Chooses where each emoji image loads from: a bundled webp asset when its codepoint key appears
 * in the asset manifest, otherwise the PNG URL from TwemojiUrls. The manifest is read once and
 * then cached.
 */
package com.mz.game.feature.hot.emoji

import android.content.Context
import android.net.Uri

/**
 * Twemoji 资源解析策略：
 * 1. `assets/twemoji/{codepoint}.webp` 命中 → `file:///android_asset/...`
 * 2. 未命中 → 远程 PNG（与 [TwemojiUrls] 一致）
 */
object TwemojiAssets {

    private const val ASSET_DIR = "twemoji"
    private const val MANIFEST = "$ASSET_DIR/manifest.txt"

    /**
     * Null until the first lookup; volatile so other threads see the set once it is stored.
     */
    @Volatile
    private var bundledCodepoints: Set<String>? = null

    fun assetPath(emoji: String): String {
        val cp = TwemojiUrls.toCodepoint(emoji)
        return "$ASSET_DIR/$cp.webp"
    }

    fun assetUri(emoji: String): Uri =
        Uri.parse("file:///android_asset/${assetPath(emoji)}")

    fun isBundled(context: Context, emoji: String): Boolean {
        val cp = TwemojiUrls.toCodepoint(emoji)
        return bundledCodepoints(context).contains(cp)
    }

    /** 首选本地 asset，否则远程 */
    fun imageModel(context: Context, emoji: String): Any {
        return if (isBundled(context, emoji)) assetUri(emoji) else TwemojiUrls.pngUrl(emoji)
    }

    private fun bundledCodepoints(context: Context): Set<String> {
        bundledCodepoints?.let { return it }
        // A missing or unreadable manifest yields an empty set, which is cached, so every emoji
        // then resolves to the remote URL.
        val loaded = runCatching {
            context.assets.open(MANIFEST).bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.mapNotNull { line ->
                    val cp = line.substringBefore('\t').trim()
                    // Only the text before the first tab is kept, and blank lines are dropped.
                    if (cp.isNotEmpty()) cp else null
                }.toSet()
            }
        }.getOrElse { emptySet() }
        bundledCodepoints = loaded
        return loaded
    }
}
