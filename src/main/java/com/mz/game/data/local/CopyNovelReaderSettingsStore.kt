/*
 * Persists novel reader settings in a private SharedPreferences file, storing enums by ordinal.
 * Font size is clamped to 14–30 sp and line height to 1.2–2.4 on both save and load. Before init,
 * load gives defaults and save does nothing. apply updates memory at once and writes to disk in
 * the background.
 */
package com.mz.game.data.local

import android.content.Context
import android.content.SharedPreferences

object CopyNovelReaderSettingsStore {

    private const val PREFS = "mz_novel_reader_settings"
    private const val KEY_MODE = "mode"
    private const val KEY_FONT_SIZE = "font_size"
    private const val KEY_LINE_HEIGHT = "line_height"
    private const val KEY_THEME = "theme"
    private const val KEY_VOLUME_KEYS = "volume_keys"
    private const val KEY_AUTO_RESUME = "auto_resume"

    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): CopyNovelReaderSettings {
        if (!::appContext.isInitialized) return CopyNovelReaderSettings()
        val p = prefs()
        val modeIndex = p.getInt(KEY_MODE, CopyNovelReaderMode.SCROLL.ordinal)
        // An ordinal outside the current entries, such as 5 for this two-entry enum, falls back to
        // SCROLL. Reordering the enum would remap saved values.
        val mode = CopyNovelReaderMode.entries.getOrElse(modeIndex) { CopyNovelReaderMode.SCROLL }
        return CopyNovelReaderSettings(
            mode = mode,
            fontSizeSp = p.getFloat(KEY_FONT_SIZE, 17f).coerceIn(14f, 30f),
            lineHeight = p.getFloat(KEY_LINE_HEIGHT, 1.5f).coerceIn(1.2f, 2.4f),
            theme = CopyNovelReaderTheme.entries.getOrElse(
                p.getInt(KEY_THEME, 0),
            ) { CopyNovelReaderTheme.DEFAULT },
            volumeKeyPaging = p.getBoolean(KEY_VOLUME_KEYS, true),
            autoResume = p.getBoolean(KEY_AUTO_RESUME, true),
        )
    }

    fun save(settings: CopyNovelReaderSettings) {
        if (!::appContext.isInitialized) return
        prefs().edit()
            .putInt(KEY_MODE, settings.mode.ordinal)
            .putFloat(KEY_FONT_SIZE, settings.fontSizeSp.coerceIn(14f, 30f))
            .putFloat(KEY_LINE_HEIGHT, settings.lineHeight.coerceIn(1.2f, 2.4f))
            .putInt(KEY_THEME, settings.theme.ordinal)
            .putBoolean(KEY_VOLUME_KEYS, settings.volumeKeyPaging)
            .putBoolean(KEY_AUTO_RESUME, settings.autoResume)
            .apply()
    }
}
