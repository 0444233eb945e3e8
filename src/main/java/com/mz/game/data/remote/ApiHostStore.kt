/*
 * Keeps the API base URL override in an AtomicReference for fast reads and in private
 * SharedPreferences so that it survives restarts, and also stores the last month in which the
 * emergency offer was dismissed. init must run first. Until it does, prefs() is null, so writes
 * are silently skipped, reads fall back to the primary base URL, and no month counts as dismissed.
 */
package com.mz.game.data.remote

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicReference

object ApiHostStore {
    private const val PREFS = "mz_api_host"
    private const val KEY_OVERRIDE_BASE_URL = "api_base_url_override"
    private const val KEY_DISMISSED_YM = "emergency_dismissed_ym"

    @Volatile
    private var appContext: Context? = null

    private val overrideBaseUrl = AtomicReference<String?>(null)

    fun init(context: Context) {
        appContext = context.applicationContext
        warmFromPrefs()
    }

    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun warmFromPrefs() {
        // A missing or blank stored value normalizes to null, so hasOverride reports false after
        // startup.
        val stored = prefs()?.getString(KEY_OVERRIDE_BASE_URL, null)?.trim().orEmpty()
        overrideBaseUrl.set(normalizeBaseUrl(stored))
    }

    fun currentBaseUrl(): String = overrideBaseUrl.get()?.takeIf { it.isNotBlank() }
        ?: ApiEmergencyDomain.PRIMARY_BASE_URL

    fun currentHost(): String = currentBaseUrl()
        .removePrefix("https://")
        .removePrefix("http://")
        .trimEnd(*charArrayOf())

    fun hasOverride(): Boolean = !overrideBaseUrl.get().isNullOrBlank()

    fun applyOverrideBaseUrl(baseUrl: String) {
        // Blank input is ignored and leaves any existing override in place; the in-memory value
        // changes before the asynchronous preferences write finishes.
        val normalized = normalizeBaseUrl(baseUrl) ?: return
        overrideBaseUrl.set(normalized)
        prefs()?.edit()?.putString(KEY_OVERRIDE_BASE_URL, normalized)?.apply()
    }

    fun applyOverrideHost(host: String) {
        applyOverrideBaseUrl(ApiEmergencyDomain.baseUrlForHost(host))
    }

    fun clearOverride() {
        overrideBaseUrl.set(null)
        prefs()?.edit()?.remove(KEY_OVERRIDE_BASE_URL)?.apply()
    }

    fun markDismissedForYearMonth(ymKey: String) {
        prefs()?.edit()?.putString(KEY_DISMISSED_YM, ymKey)?.apply()
    }

    fun isDismissedForYearMonth(ymKey: String): Boolean {
        return prefs()?.getString(KEY_DISMISSED_YM, null) == ymKey
    }

    fun clearDismissedYearMonth() {
        prefs()?.edit()?.remove(KEY_DISMISSED_YM)?.apply()
    }

    fun yearMonthKey(year: Int, month: Int): String = "".format(year, month)

    private fun normalizeBaseUrl(raw: String?): String? {
        val trimmed = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val withScheme = when {
            trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.startsWith("http://", ignoreCase = true) ->
                "https://" + trimmed.removePrefix("http://").removePrefix("HTTP://")
            else -> "https://$trimmed"
        }
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }
}
