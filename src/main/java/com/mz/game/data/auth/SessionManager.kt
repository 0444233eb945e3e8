/*
 * Manages the app's own login session. The token lives in AuthTokenHolder for fast reads and is
 * mirrored, with its expiry, in the mz_session preferences. init must run before any other call
 * because it sets the context and the user DAO. The object also decides which API paths need no
 * token, and on an unauthorized response it revokes the session and signals sessionExpired.
 */
package com.mz.game.data.auth

import android.content.Context
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.dao.UserDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object SessionManager {
    private const val PREFS_NAME = "mz_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_EXPIRES_AT = "expires_at"

    private lateinit var appContext: Context
    internal lateinit var userDao: UserDao

    private val PUBLIC_PATHS = setOf(
        "/api/auth/send-code",
        "/api/auth/login",
        "/api/auth/register",
        "/api/auth/reset-password",
        "/api/app/status",
    )

    /** 软件首页分段路径，匿名可访问 */
    private val HOME_SECTION_PATH = Regex(
        "^/api/software/home/(most-liked|top-rated|latest|week-downloads)$",
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * With no replay, a signal emitted while nothing collects is not kept, and the one extra slot
     * lets emit go through while collectors are busy.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    fun init(context: Context) {
        appContext = context.applicationContext
        userDao = UserDatabase.getInstance(appContext).userDao()
    }

    /** 从 API path 解析 query 里的 offset（无或非法时视为 0） */
    fun parseOffsetFromQuery(encodedQuery: String?): Int {
        if (encodedQuery.isNullOrBlank()) return 0
        for (part in encodedQuery.split(*charArrayOf())) {
            if (part.startsWith("offset=")) {
                // Takes the text after the first '=': "offset=-5" gives 0 via coerceAtLeast, and
                // "offset=abc" gives 0 via toIntOrNull.
                return part.substringAfter('=').toIntOrNull()?.coerceAtLeast(0) ?: 0
            }
        }
        return 0
    }

    fun isPublicAuthEndpoint(path: String, @Suppress("UNUSED_PARAMETER") offset: Int = 0): Boolean {
        val clean = path.trimEnd(*charArrayOf()).ifBlank { path }
        // 外部 hub 路径中，除含 /comic/ 的以外均视为公开
        if (clean.startsWith("/api/external/")) {
            return !clean.contains("/comic/")
        }
        if (clean == "/api/software/home") return true
        if (HOME_SECTION_PATH.matches(clean)) return true
        for (allowed in PUBLIC_PATHS) {
            // endsWith also accepts any prefix, so "/v2/api/auth/login" counts as public.
            if (clean == allowed || clean.endsWith(allowed)) return true
        }
        return false
    }

    fun shouldIgnoreUnauthorizedLogout(path: String): Boolean {
        // True for every external hub path, including the /comic/ ones that isPublicAuthEndpoint
        // treats as protected.
        return path.startsWith("/api/external/")
    }

    fun saveSession(token: String, expiresAt: Long) {
        // The holder is updated at once and turns a blank token into null, while the preferences
        // keep the raw value and are written later by apply().
        AuthTokenHolder.set(token)
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_EXPIRES_AT, expiresAt)
            .apply()
    }

    /** 仅读本地 token（不校验过期、不查库） */
    suspend fun loadTokenFromStorage() {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)
        // A missing key gives null, which empties the holder so hasSession returns false.
        AuthTokenHolder.set(token)
    }

    fun hasSession(): Boolean = !AuthTokenHolder.get().isNullOrBlank()

    fun handleUnauthorized() {
        // Once the token is cleared, later calls emit nothing.
        if (!hasSession()) return
        scope.launch {
            // The revocation, including the database update on IO, finishes before the expiry
            // signal is emitted.
            revokeSession()
            _sessionExpired.emit(Unit)
        }
    }

    /** 清空会话，并将本地用户标记为已退出 */
    suspend fun revokeSession() {
        AuthTokenHolder.clear()
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        withContext(Dispatchers.IO) {
            userDao.markAllLoggedOut()
        }
    }

    /** 主动退出登录：清 token 并删除本地用户记录 */
    suspend fun clearSession() {
        AuthTokenHolder.clear()
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        withContext(Dispatchers.IO) {
            userDao.deleteAllUsers()
        }
    }
}
