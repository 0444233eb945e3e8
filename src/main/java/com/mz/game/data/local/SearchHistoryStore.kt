/*
 * Keeps recent search queries, newest first, as one separator-joined string in private
 * SharedPreferences. add moves a query to the front, drops case-insensitive duplicates and keeps
 * at most 20; remove rewrites the list without a query, and clear deletes it. Calls made before
 * init return an empty list or do nothing.
 */
package com.mz.game.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 搜索历史记录：应用内 SharedPreferences，去重、保留最近 20 条。
 */
object SearchHistoryStore {

    private const val PREFS = "mz_search_history"
    private const val KEY_ITEMS = "items"
    private const val SEP = "\u0001"
    private const val MAX_ITEMS = 20

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): List<String> {
        if (!::appContext.isInitialized) return emptyList()
        val raw = prefs().getString(KEY_ITEMS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return raw.split(SEP).map { it.trim() }.filter { it.isNotEmpty() }
    }

    fun add(query: String) {
        if (!::appContext.isInitialized) return
        val q = query.trim()
        if (q.isEmpty()) return
        // Example: with [Kotlin, java] stored, adding "JAVA" gives [JAVA, Kotlin], so the newest
        // casing replaces the old one.
        val next = (listOf(q) + load().filter { !it.equals(q, ignoreCase = true) })
            .take(MAX_ITEMS)
        prefs().edit().putString(KEY_ITEMS, next.joinToString(SEP)).apply()
    }

    fun remove(query: String) {
        if (!::appContext.isInitialized) return
        val next = load().filter { !it.equals(query.trim(), ignoreCase = true) }
        prefs().edit().putString(KEY_ITEMS, next.joinToString(SEP)).apply()
    }

    fun clear() {
        if (!::appContext.isInitialized) return
        prefs().edit().remove(KEY_ITEMS).apply()
    }
}
