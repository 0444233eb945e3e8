/*
 * Stores one selected host string in private shared preferences under a fixed key. Call init
 * first: until it keeps the application context, loadHost returns null and saveHost and clearHost
 * do nothing.
 */
package com.mz.game.data.remote.comic

import android.content.Context

object ComicNodeStore {
    private const val PREFS_NAME = "comic_node_prefs"
    private const val KEY_HOST = "selected_host"

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * A stored value of only whitespace reads back as null, the same as no value; a value that is
     * read back is trimmed.
     */
    fun loadHost(): String? {
        val ctx = appContext ?: return null
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_HOST, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    fun saveHost(host: String) {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HOST, host.trim())
            .apply()
    }

    fun clearHost() {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_HOST)
            .apply()
    }
}
