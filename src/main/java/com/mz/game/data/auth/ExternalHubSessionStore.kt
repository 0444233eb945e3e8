/*
 * Keeps login sessions for each hub in a concurrent in-memory map, keyed by the trimmed hub id.
 * init must run first: it binds the application context, wipes two legacy SharedPreferences files
 * so no earlier persisted session survives, and empties the map. saveSession stores a session only
 * when both the id and the token are non-blank after trimming. Every lookup trims the id the same
 * way, so " comic " and "comic" reach the same entry.
 */
package com.mz.game.data.auth

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * 外部 Hub 会话存储（鲁谷 / 动漫等）。
 *
 * **进程内保存**：kill 后须重登，不持久化。
 */
object ExternalHubSessionStore {
    const val HUB_COMIC = "comic"
    const val HUB_LUGU = ""

    private lateinit var appContext: Context
    private val sessions = ConcurrentHashMap<String, HubSession>()

    fun init(context: Context) {
        appContext = context.applicationContext
        purgeLegacyPersistedSessions()
        sessions.clear()
    }

    /**
     * Both files are cleared with apply(), so the wipe is written asynchronously, and the files
     * themselves are not deleted.
     */
    private fun purgeLegacyPersistedSessions() {
        appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        appContext.getSharedPreferences(LEGACY_LUGU_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun saveSession(
        hubId: String,
        token: String,
        userName: String?,
        nickname: String?,
        installationId: String?,
    ) {
        val id = hubId.trim()
        val t = token.trim()
        if (id.isBlank() || t.isBlank()) return
        // A blank installation id becomes null, while a missing userName or nickname becomes an
        // empty string.
        val ins = installationId?.trim()?.takeIf { it.isNotBlank() }
        sessions[id] = HubSession(
            token = t,
            userName = userName.orEmpty(),
            nickname = nickname.orEmpty(),
            installationId = ins,
        )
    }

    fun getToken(hubId: String): String? = sessions[hubId.trim()]?.token

    fun hasSession(hubId: String): Boolean = !getToken(hubId).isNullOrBlank()

    fun userName(hubId: String): String = sessions[hubId.trim()]?.userName.orEmpty()

    fun nickname(hubId: String): String = sessions[hubId.trim()]?.nickname.orEmpty()

    fun installationId(hubId: String): String? = sessions[hubId.trim()]?.installationId

    fun clearSession(hubId: String) {
        sessions.remove(hubId.trim())
    }

    private data class HubSession(
        val token: String,
        val userName: String = "",
        val nickname: String = "",
        val installationId: String? = null,
    )

    private const val LEGACY_PREFS_NAME = "external_hub_sessions"
    private const val LEGACY_LUGU_PREFS_NAME = "lugu_session"
}
