/*
 * Keeps the assistant's onboarding state and user settings in one private SharedPreferences file.
 * Each setting has a getter with a fallback default and a setter that writes through apply().
 * Several getters clamp or repair what they read, so an out-of-range, blank or unparsable stored
 * value comes back as a fixed default, and the matching setters clamp before writing. A few
 * getters first run a one-time migration guarded by a version flag key, so callers only call the
 * getter and older stored defaults are rewritten on the first read. Tool names resolve to a
 * category, and each category has its own stored policy.
 */
package com.mz.game.feature.assistant.onboarding

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.mz.game.feature.assistant.studio.pickAvatar
import com.mz.game.feature.assistant.runtime.ToolPacks
import java.util.UUID
import kotlin.math.abs

class AiOnboardingStore(context: Context) {
    /**
     * The application context keeps the store from holding the Activity or Service that built it,
     * and every method below reads and writes this single file.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isComplete(): Boolean = prefs.getBoolean(KEY_COMPLETE, false)

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a later
     * isComplete() in the same process already sees true.
     */
    fun markComplete() {
        prefs.edit().putBoolean(KEY_COMPLETE, true).apply()
    }

    /**
     * Keys that were never saved read as empty strings, so a persona that was never stored has
     * every field blank rather than null.
     */
    fun persona(): AiPersona = AiPersona(
        gender = prefs.getString(KEY_GENDER, "") ?: "",
        occupation = prefs.getString(KEY_OCCUPATION, "") ?: "",
        birthDate = prefs.getString(KEY_BIRTH, "") ?: "",
        identity = prefs.getString(KEY_IDENTITY, "") ?: "",
        aiStyle = prefs.getString(KEY_STYLE, "") ?: "",
    )

    fun savePersona(persona: AiPersona) {
        prefs.edit()
            .putString(KEY_GENDER, persona.gender)
            .putString(KEY_OCCUPATION, persona.occupation)
            .putString(KEY_BIRTH, persona.birthDate)
            .putString(KEY_IDENTITY, persona.identity)
            .putString(KEY_STYLE, persona.aiStyle)
            .apply()
    }

    /**
     * Falls back to STANDARD both when the key is absent and when the stored name matches no enum
     * constant, because valueOf then throws and runCatching swallows the exception.
     */
    fun permissionLevel(): AiPermissionLevel {
        val raw = prefs.getString(KEY_LEVEL, AiPermissionLevel.STANDARD.name)
        return runCatching { AiPermissionLevel.valueOf(raw ?: "") }
            .getOrDefault(AiPermissionLevel.STANDARD)
    }

    fun savePermissionLevel(level: AiPermissionLevel) {
        prefs.edit().putString(KEY_LEVEL, level.name).apply()
    }

    /**
     * Each category has its own key from policyKey, and a missing or unparsable value falls back
     * to that category's defaultPolicy rather than to one global default.
     */
    fun toolPolicy(category: ToolCategory): ToolPolicy {
        val raw = prefs.getString(policyKey(category), category.defaultPolicy.name)
        return runCatching { ToolPolicy.valueOf(raw ?: "") }
            .getOrDefault(category.defaultPolicy)
    }

    fun saveToolPolicy(category: ToolCategory, policy: ToolPolicy) {
        prefs.edit().putString(policyKey(category), policy.name).apply()
    }

    /**
     * Maps a tool name to a category from fixed name lists, and any name not listed lands in
     * SYSTEM. Inside the read-only list, names starting with "memory" go to MEMORY instead, so
     * "read_file" resolves to READ while "memory_list" resolves to MEMORY.
     */
    fun policyForTool(name: String): ToolPolicy {
        val category = when (name) {
            "ui_set_text", "ui_key", "ui_run", "ui_click", "ui_swipe", "ui_dump",
            "open_floating_window" -> ToolCategory.AUTOMATION
            "browser_click", "browser_scroll", "browser_open", "browser_type",
            "open_url", "visit_web", "http_request" -> ToolCategory.NETWORK
            "execute_shell", "execute_in_terminal_session", "create_terminal_session",
            "close_terminal_session", "ubuntu_exec", "ssh_exec" -> ToolCategory.SHELL
            "write_file", "delete_file", "ssh_write" -> ToolCategory.WRITE
            "memory_upsert", "memory_graph_upsert", "memory_graph_link" -> ToolCategory.MEMORY
            "execute_intent", "open_app" -> ToolCategory.SYSTEM
            // 只读类工具；其中以 memory 开头的归入记忆类
            "browse_software", "device_info", "use_package", "list_installed_apps", "read_file",
            "ui_dump_tree", "list_workflows", "memory_graph_search", "search_files", "ssh_list",
            "ssh_read", "list_files", "memory_graph_dump", "create_workflow", "memory_list",
            "browser_html", "search_software", "get_software_detail" ->
                if (name.startsWith("memory")) ToolCategory.MEMORY else ToolCategory.READ
            else -> ToolCategory.SYSTEM
        }
        // Goes through toolPolicy, so a category the user never configured gets its defaultPolicy.
        return toolPolicy(category)
    }

    /**
     * The saved URL is neither trimmed nor validated here, and an empty saved value comes back
     * empty instead of as the default mirror.
     */
    fun aptMirror(): String = prefs.getString(KEY_MIRROR, DEFAULT_MIRROR) ?: ""

    fun saveAptMirror(url: String) {
        prefs.edit().putString(KEY_MIRROR, url).apply()
    }

    fun wakeEnabled(): Boolean = prefs.getBoolean(KEY_WAKE_ENABLED, false)

    fun setWakeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_WAKE_ENABLED, enabled).apply()
    }

    /**
     * A blank stored value maps back to the default phrase as well, so callers never get an empty
     * wake phrase.
     */
    fun wakePhrase(): String = prefs.getString(KEY_WAKE_PHRASE, DEFAULT_WAKE_PHRASE)
        ?.ifBlank { DEFAULT_WAKE_PHRASE } ?: DEFAULT_WAKE_PHRASE

    fun saveWakePhrase(phrase: String) {
        // Input is trimmed, and whitespace-only input stores the default phrase instead of a blank
        // one.
        prefs.edit().putString(KEY_WAKE_PHRASE, phrase.trim().ifBlank { DEFAULT_WAKE_PHRASE }).apply()
    }

    fun wakeCreateNewChat(): Boolean = prefs.getBoolean(KEY_WAKE_NEW_CHAT, true)

    fun setWakeCreateNewChat(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_WAKE_NEW_CHAT, enabled).apply()
    }

    fun autoFloatOnBackground(): Boolean = prefs.getBoolean(KEY_AUTO_FLOAT_BG, true)

    fun setAutoFloatOnBackground(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_FLOAT_BG, enabled).apply()
    }

    fun autoSpeakReplies(): Boolean = prefs.getBoolean(KEY_AUTO_SPEAK, false)

    fun setAutoSpeakReplies(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_SPEAK, enabled).apply()
    }

    fun voiceContinuous(): Boolean = prefs.getBoolean(KEY_VOICE_CONTINUOUS, true)

    fun setVoiceContinuous(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VOICE_CONTINUOUS, enabled).apply()
    }

    fun injectScreenContext(): Boolean = prefs.getBoolean(KEY_INJECT_SCREEN, true)

    fun setInjectScreenContext(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INJECT_SCREEN, enabled).apply()
    }

    fun injectRecentApps(): Boolean = prefs.getBoolean(KEY_INJECT_RECENT, true)

    fun setInjectRecentApps(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INJECT_RECENT, enabled).apply()
    }

    fun lanApiEnabled(): Boolean = prefs.getBoolean(KEY_LAN_API, false)

    fun setLanApiEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_LAN_API, enabled).apply()
    }

    /**
     * Clamped on read as well as on write, so a stored 80 reads as 1024 and a stored 70000 reads
     * as 65535.
     */
    fun lanApiPort(): Int = prefs.getInt(KEY_LAN_PORT, DEFAULT_LAN_PORT).coerceIn(1024, 65535)

    fun saveLanApiPort(port: Int) {
        prefs.edit().putInt(KEY_LAN_PORT, port.coerceIn(1024, 65535)).apply()
    }

    /**
     * Creates the token lazily on the first read: a random UUID with its hyphens removed gives 32
     * hex characters. It is persisted so that later calls return the same value.
     */
    fun lanApiToken(): String {
        val existing = prefs.getString(KEY_LAN_TOKEN, "") ?: ""
        if (existing.isNotBlank()) return existing
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_LAN_TOKEN, token).apply()
        return token
    }

    /**
     * Replaces the token unconditionally, so a client still holding the previous token no longer
     * matches what lanApiToken returns.
     */
    fun rotateLanApiToken(): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_LAN_TOKEN, token).apply()
        return token
    }

    /**
     * Like uiLanguage and bubbleStyle, a blank stored value reads as the fallback, but the setter
     * stores whatever string it is given without checking it.
     */
    fun ttsMode(): String = prefs.getString(KEY_TTS_MODE, "system")?.ifBlank { "system" } ?: "system"

    fun saveTtsMode(mode: String) {
        prefs.edit().putString(KEY_TTS_MODE, mode).apply()
    }

    fun ttsHttpUrl(): String = prefs.getString(KEY_TTS_HTTP, "") ?: ""

    fun saveTtsHttpUrl(url: String) {
        // Only surrounding whitespace is removed; the URL is not validated.
        prefs.edit().putString(KEY_TTS_HTTP, url.trim()).apply()
    }

    fun uiLanguage(): String = prefs.getString(KEY_UI_LANG, "system")?.ifBlank { "system" } ?: "system"

    fun saveUiLanguage(lang: String) {
        prefs.edit().putString(KEY_UI_LANG, lang).apply()
    }

    fun bubbleStyle(): String = prefs.getString(KEY_BUBBLE, "violet")?.ifBlank { "violet" } ?: "violet"

    fun saveBubbleStyle(style: String) {
        prefs.edit().putString(KEY_BUBBLE, style).apply()
    }

    /**
     * Clamped both ways, so a stored 2.0 reads as 1.4 and a stored 0.5 reads as 0.85.
     */
    fun fontScale(): Float = prefs.getFloat(KEY_FONT_SCALE, 1f).coerceIn(0.85f, 1.4f)

    fun saveFontScale(scale: Float) {
        prefs.edit().putFloat(KEY_FONT_SCALE, scale.coerceIn(0.85f, 1.4f)).apply()
    }

    fun avatarPath(): String = prefs.getString(KEY_AVATAR, "") ?: ""

    fun saveAvatarPath(path: String) {
        prefs.edit().putString(KEY_AVATAR, path).apply()
    }

    /** 选中的形象文件复制进 ai_avatar 并记下路径；复制失败返回空串，原形象保留。 */
    suspend fun saveAvatarFromUri(context: Context, uri: Uri): String {
        // The state is seeded with the current path and read back after pickAvatar returns. The
        // result is therefore whatever path pickAvatar left in the state, or the previous path if
        // it wrote none.
        val avatar = mutableStateOf(avatarPath())
        return runCatching { pickAvatar(context, uri, this, avatar); avatar.value }.getOrDefault("")
    }

    fun sshHost(): String = prefs.getString(KEY_SSH_HOST, "") ?: ""

    /**
     * Defaults to 22 when no port has been saved.
     */
    fun sshPort(): Int = prefs.getInt(KEY_SSH_PORT, 22)

    fun sshUser(): String = prefs.getString(KEY_SSH_USER, "") ?: ""

    fun sshPassword(): String = prefs.getString(KEY_SSH_PASS, "") ?: ""

    /**
     * Host and user are trimmed but the password is stored exactly as given, and the port is
     * clamped into 1..65535.
     */
    fun saveSsh(host: String, port: Int, user: String, password: String) {
        prefs.edit()
            .putString(KEY_SSH_HOST, host.trim())
            .putInt(KEY_SSH_PORT, port.coerceIn(1, 65535))
            .putString(KEY_SSH_USER, user.trim())
            .putString(KEY_SSH_PASS, password)
            .apply()
    }

    fun lastCharacterId(): String = prefs.getString(KEY_LAST_CHARACTER, "") ?: ""

    fun saveLastCharacterId(id: String) {
        prefs.edit().putString(KEY_LAST_CHARACTER, id).apply()
    }

    /**
     * The set is stored as one comma-joined string and parsed back with trimming, blank removal
     * and deduplication, so " a, ,b,a" reads as {a, b}. An id that contains a comma comes back as
     * two ids.
     */
    fun groupCharacterIds(): Set<String> {
        return prefs.getString(KEY_GROUP_IDS, "")
            .orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    fun saveGroupCharacterIds(ids: Set<String>) {
        prefs.edit()
            .putString(KEY_GROUP_IDS, ids.joinToString(","))
            .apply()
    }

    /**
     * The migration runs before the read. "core" is filtered out here as well, so it never reaches
     * callers even if it is still stored.
     */
    fun enabledToolPacks(): Set<String> {
        migrateDefaultToolPacks()
        return prefs.getString(KEY_TOOL_PACKS, DEFAULT_TOOL_PACKS)
            .orEmpty()
            .split(',')
            .map { it.trim() }
            .filter { it.isNotBlank() && it != "core" }
            .toSet()
    }

    /**
     * Both steps share one editor and write in a single apply. v2 runs first and updates
     * `current`, so v3 builds on the reset value within the same call. On a fresh install the key
     * is null, so v2 stores the defaults and v3 then drops "core" and appends "graph". If v2 is
     * already done and "core,files" is stored, the result is "files,graph".
     */
    private fun migrateDefaultToolPacks() {
        var current = prefs.getString(KEY_TOOL_PACKS, null)
        val editor = prefs.edit()
        var dirty = false

        // v2：为空或仅有 files 时重置为默认工具包
        if (!prefs.getBoolean(KEY_TOOL_PACKS_DEFAULT_V2, false)) {
            if (current.isNullOrBlank() || current == "files") current = DEFAULT_TOOL_PACKS
            editor.putString(KEY_TOOL_PACKS, current).putBoolean(KEY_TOOL_PACKS_DEFAULT_V2, true)
            dirty = true
        }

        // v3：去掉 core 并补上 graph 包
        if (!prefs.getBoolean(KEY_TOOL_PACKS_DEFAULT_V3, false)) {
            // `current` can be null here only when v2 had already run and the key is missing. The
            // set keeps insertion order, so "graph" is appended last.
            val packs = (current ?: DEFAULT_TOOL_PACKS)
                .split(',').map { it.trim() }.filter { it.isNotBlank() && it != "core" }
                .toMutableSet()
            packs.add("graph")
            editor.putString(KEY_TOOL_PACKS, packs.joinToString(",")).putBoolean(KEY_TOOL_PACKS_DEFAULT_V3, true)
            dirty = true
        }
        // Writes only when a step ran, so once both flags are set this method just reads.
        if (dirty) editor.apply()
    }

    /**
     * "core" is dropped on save too, matching the filter in enabledToolPacks.
     */
    fun saveEnabledToolPacks(ids: Set<String>) {
        prefs.edit()
            .putString(KEY_TOOL_PACKS, ids.filter { it != "core" }.joinToString(","))
            .apply()
    }

    /**
     * When nothing is stored, the lookup starts from ALL's value.
     */
    fun toolCollapseMode(): ToolCollapseMode =
        ToolCollapseMode.fromValue(prefs.getString(KEY_TOOL_COLLAPSE, ToolCollapseMode.ALL.value))

    fun saveToolCollapseMode(mode: ToolCollapseMode) {
        prefs.edit().putString(KEY_TOOL_COLLAPSE, mode.value).apply()
    }

    fun thinkingEnabled(): Boolean = prefs.getBoolean(KEY_THINKING_ON, false)

    fun setThinkingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_THINKING_ON, enabled).apply()
    }

    /**
     * Effort is kept in 1..5 with 3 as the default, clamped on both read and write.
     */
    fun thinkingEffort(): Int = prefs.getInt(KEY_THINKING_EFFORT, 3).coerceIn(1, 5)

    fun saveThinkingEffort(level: Int) {
        prefs.edit().putInt(KEY_THINKING_EFFORT, level.coerceIn(1, 5)).apply()
    }

    fun thinkingGuidance(): Boolean = prefs.getBoolean(KEY_THINKING_GUIDE, false)

    fun setThinkingGuidance(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_THINKING_GUIDE, enabled).apply()
    }

    fun thinkingMaxMode(): Boolean = prefs.getBoolean(KEY_THINKING_MAX, false)

    fun setThinkingMaxMode(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_THINKING_MAX, enabled).apply()
    }

    /**
     * The migration runs first, so an old default is replaced before the value is returned.
     */
    fun contextLimitK(): Int {
        migrateContextDefault()
        return prefs.getInt(KEY_CONTEXT_K, DEFAULT_CONTEXT_K)
    }

    fun setContextLimitK(value: Int) {
        // Snaps to the nearest allowed choice: 100 becomes 128 (28 away versus 36 for 64), and
        // 2000 becomes 1000. On a tie minByOrNull keeps the earlier entry, so 48 becomes 32. The
        // getter does not snap, so only values written here are guaranteed to be in the list.
        val snapped = CONTEXT_CHOICES_K.minByOrNull { abs(it - value) } ?: DEFAULT_CONTEXT_K
        prefs.edit().putInt(KEY_CONTEXT_K, snapped).apply()
    }

    /**
     * Runs once: a stored 32 or 68 becomes DEFAULT_CONTEXT_K and any other value is kept. The flag
     * is set even when nothing changes.
     */
    private fun migrateContextDefault() {
        if (prefs.getBoolean(KEY_CONTEXT_DEFAULT_V3, false)) return
        val current = prefs.getInt(KEY_CONTEXT_K, DEFAULT_CONTEXT_K)
        val next = if (current in setOf(32, 68)) DEFAULT_CONTEXT_K else current
        prefs.edit().putInt(KEY_CONTEXT_K, next).putBoolean(KEY_CONTEXT_DEFAULT_V3, true).apply()
    }

    /**
     * With the default of 648 this yields 648 × 1024 = 663552.
     */
    fun contextLimitTokens(): Int = contextLimitK() * 1024

    fun autoGraphMemory(): Boolean {
        migrateAutoGraphDefault()
        return prefs.getBoolean(KEY_AUTO_GRAPH, true)
    }

    fun setAutoGraphMemory(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_GRAPH, enabled).apply()
    }

    /**
     * Turns auto graph memory on once, whatever the user chose before, and also marks the graph
     * hint as shown. After the flag is set, the value from setAutoGraphMemory is kept.
     */
    private fun migrateAutoGraphDefault() {
        if (prefs.getBoolean(KEY_AUTO_GRAPH_DEFAULT_V1, false)) return
        prefs.edit()
            .putBoolean(KEY_AUTO_GRAPH, true)
            .putBoolean(KEY_AUTO_GRAPH_DEFAULT_V1, true)
            .putBoolean(KEY_GRAPH_HINT, true)
            .apply()
    }

    fun graphHintShown(): Boolean = prefs.getBoolean(KEY_GRAPH_HINT, false)

    fun markGraphHintShown() {
        prefs.edit().putBoolean(KEY_GRAPH_HINT, true).apply()
    }

    /**
     * Built from four separate reads, so the migration-free thinking getters each apply their own
     * default or clamp.
     */
    fun thinkingOptions(): ThinkingOptions = ThinkingOptions(
        enabled = thinkingEnabled(),
        effort = thinkingEffort(),
        guidance = thinkingGuidance(),
        maxMode = thinkingMaxMode(),
    )

    /**
     * Writes the same values the getters use as defaults: thinking off, effort 3, guidance off,
     * max mode off.
     */
    fun resetThinkingOptions() {
        prefs.edit()
            .putBoolean(KEY_THINKING_ON, false)
            .putInt(KEY_THINKING_EFFORT, 3)
            .putBoolean(KEY_THINKING_GUIDE, false)
            .putBoolean(KEY_THINKING_MAX, false)
            .apply()
    }

    /**
     * The enum name is lowercased, so NETWORK is stored under "tool_network".
     */
    private fun policyKey(category: ToolCategory) = "tool_${category.name.lowercase()}"

    companion object {
        private const val PREFS = "mz_ai_onboarding"
        private const val KEY_COMPLETE = "complete"
        private const val KEY_GENDER = "gender"
        private const val KEY_OCCUPATION = "occupation"
        private const val KEY_BIRTH = "birth_date"
        private const val KEY_IDENTITY = "identity"
        private const val KEY_STYLE = "ai_style"
        private const val KEY_LEVEL = "permission_level"
        private const val KEY_MIRROR = "apt_mirror"
        private const val KEY_WAKE_ENABLED = "wake_enabled"
        private const val KEY_WAKE_PHRASE = "wake_phrase"
        private const val KEY_WAKE_NEW_CHAT = "wake_new_chat"
        private const val KEY_AUTO_FLOAT_BG = "auto_float_on_background"
        private const val KEY_AUTO_SPEAK = "auto_speak_replies"
        private const val KEY_VOICE_CONTINUOUS = "voice_continuous"
        private const val KEY_INJECT_SCREEN = "inject_screen_context"
        private const val KEY_INJECT_RECENT = "inject_recent_apps"
        private const val KEY_LAN_API = "lan_api_enabled"
        private const val KEY_LAN_PORT = "lan_api_port"
        private const val KEY_LAN_TOKEN = "lan_api_token"
        private const val KEY_TTS_MODE = "tts_mode"
        private const val KEY_TTS_HTTP = "tts_http_url"
        private const val KEY_UI_LANG = "ui_language"
        private const val KEY_BUBBLE = "bubble_style"
        private const val KEY_FONT_SCALE = "font_scale"
        private const val KEY_AVATAR = "avatar_path"
        private const val KEY_SSH_HOST = "ssh_host"
        private const val KEY_SSH_PORT = "ssh_port"
        private const val KEY_SSH_USER = "ssh_user"
        private const val KEY_SSH_PASS = "ssh_pass"
        private const val KEY_LAST_CHARACTER = "last_character_id"
        private const val KEY_GROUP_IDS = "group_character_ids"
        private const val KEY_TOOL_PACKS = "tool_packs"
        private const val KEY_THINKING_ON = "thinking_enabled"
        private const val KEY_THINKING_EFFORT = "thinking_effort"
        private const val KEY_THINKING_GUIDE = "thinking_guidance"
        private const val KEY_THINKING_MAX = "thinking_max"
        private const val KEY_TOOL_COLLAPSE = "tool_collapse"
        private const val KEY_TOOL_PACKS_DEFAULT_V2 = "tool_packs_default_v2"
        private const val KEY_TOOL_PACKS_DEFAULT_V3 = "tool_packs_default_v3"
        private const val KEY_AUTO_GRAPH = "auto_graph_memory"
        private const val KEY_AUTO_GRAPH_DEFAULT_V1 = "auto_graph_default_v1"
        private const val KEY_GRAPH_HINT = "graph_hint_shown"
        const val GRAPH_HINT_RATIO = 0.60f
        private const val KEY_CONTEXT_K = "context_limit_k"
        private const val KEY_CONTEXT_DEFAULT_V3 = "context_default_v3"
        /**
         * 648 is one of CONTEXT_CHOICES_K, so the default survives setContextLimitK unchanged.
         */
        const val DEFAULT_CONTEXT_K = 648
        const val HEAVY_CONTEXT_K = 256
        const val SUMMARY_RATIO = 0.70f
        /**
         * setContextLimitK snaps every value it stores to the nearest entry of this ascending
         * list.
         */
        val CONTEXT_CHOICES_K = listOf(8, 16, 32, 64, 128, 256, 512, 648, 1000)
        const val MAX_CONTEXT_LENGTH_K = 1000
        // 1000×1024 = 1024000 tokens
        const val MAX_CONTEXT_LENGTH = MAX_CONTEXT_LENGTH_K * 1024
        const val DEFAULT_WAKE_PHRASE = "萌宅"
        /**
         * Built from ToolPacks when the companion is initialised rather than at compile time,
         * which is why it is a val rather than a const.
         */
        val DEFAULT_TOOL_PACKS = ToolPacks.defaultEnabledIds().joinToString(",")
        const val DEFAULT_MIRROR = "https://mirrors.tuna.tsinghua.edu.cn/ubuntu"
        const val DEFAULT_LAN_PORT = 8765
    }
}
