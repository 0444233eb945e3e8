package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.feature.assistant.workspace.SshWorkspace
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgentToolHost(
    private val onboarding: AiOnboardingStore,
    private val tools: List<AgentToolSpec>,
) {
    companion object

    /** 询问用户是否允许调用工具（参数：工具名、参数 JSON），在主线程调用。 */
    var permissionAsk: (suspend (String, String) -> Boolean)? = null

    fun getTools(): List<AgentToolSpec> = tools

    /** 本会话临时启用的工具包（与配置开启的一起构成当前启用集合）。 */
    private val sessionPacks: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()

    private fun ssh(): SshWorkspace {
        // A blank host throws IllegalStateException before any connection is attempted.
        check(!onboarding.sshHost().isBlank()) { "尚未配置 SSH 主机，请到工作区页填写" }
        return SshWorkspace(
            onboarding.sshHost(), onboarding.sshPort(), onboarding.sshUser(),
            onboarding.sshPassword()
        )
    }

    /**
     * "core" and "software" are always active; configured and session packs are added to them, and
     * duplicates collapse in the set.
     */
    fun activePacks(): Set<String> =
        setOf("core", "software") +
            onboarding.enabledToolPacks() + sessionPacks

    /** 当前启用工具包的提示词段落。 */
    fun packagePromptSection(): String =
        ToolPacks.promptSection(activePacks())

    /** 给模型看的 function schema（只暴露启用包内的工具） */
    fun toolSchema(characterMode: Boolean = false): JsonArray {
        val active = activePacks()
        val arr = JsonArray()
        tools.filter { ToolPacks.of(it.name) in active }
            .forEach { t ->
            val props = JsonObject().apply {
                t.properties.forEach { (n, p) ->
                    add(n, JsonObject().apply {
                        addProperty("type", p.first)
                        addProperty("description", p.second)
                    })
                }
            }
            val params = JsonObject().apply {
                addProperty("type", "object")
                add("properties", props)
                add("required", JsonArray().apply { t.required.forEach { add(it) } })
            }
            arr.add(JsonObject().apply {
                addProperty("type", "function")
                add("function", JsonObject().apply {
                    addProperty("name", t.name)
                    addProperty("description", t.description)
                    add("parameters", params)
                })
            })
        }
        return arr
    }

    suspend fun execute(name: String, argumentsJson: String, trusted: Boolean = false): String =
        withContext(Dispatchers.IO) {
            val tool = tools.firstOrNull { it.name == name }
                ?: return@withContext "未知工具: $name"
            // 工具包门禁：未启用返回指引，模型拿到结构化引导而非硬错误。
            // 信任指令直接放行执行。
            val pack = ToolPacks.of(name)
            // Trusted calls skip the pack gate entirely, but a DENY policy below still blocks
            // them.
            if (pack !in activePacks() && !trusted) {
                return@withContext "工具 $name 属于包「$pack」，当前未启用。先调用 " +
                    "use_package name=$pack，下一轮再用。不要让用户去系统设置或插件页。"
            }
            // 信任指令跳过询问、不再二次确认；被禁止的工具照常拦截。
            when (onboarding.policyForTool(name)) {
                ToolPolicy.ALLOW -> Unit
                ToolPolicy.DENY -> return@withContext "工具 $name 已被禁止"
                ToolPolicy.ASK -> if (!trusted) {
                    val allowed = withContext(Dispatchers.Main) {
                        // With no permissionAsk set, the call counts as refused; the prompt runs
                        // on the main thread while the tool itself runs on IO.
                        permissionAsk?.invoke(name, argumentsJson) ?: false
                    }
                    if (!allowed) return@withContext "用户拒绝了工具 $name"
                }
            }
            // Blank arguments become "{}", and unparseable JSON falls back to an empty object, so
            // the tool still runs and must handle missing fields.
            val args = runCatching {
                RetrofitClient.gson.fromJson(
                    argumentsJson.ifBlank { "{}" }, JsonObject::class.java
                )
            }.getOrNull() ?: JsonObject()
            // Any exception from the tool is returned as a failure string, so execute reports
            // errors to the model instead of throwing.
            runCatching { tool.execute(args) }
                .getOrElse { "工具失败: ${it.message ?: it.javaClass.simpleName}" }
        }

}
