package com.mz.game.feature.assistant.runtime

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.media.ImageUnderstand
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.feature.assistant.workspace.SshWorkspace
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The assistant's tool host: the workspace and session state, the tools the model can call, the
 * pack gate and the per-category permission policy around every call.
 */
class AgentToolHost(
    private val context: Context,
    private val repository: AiRepository,
) {
    private val workspace: File = File(context.filesDir, "ai_workspace").apply { mkdirs() }
    private val onboarding = AiOnboardingStore(context)
    // 记忆图存储
    private val graph = MemoryGraphStore(repository)
    // 会话级已激活的扩展工具包 id
    private val sessionPacks = CopyOnWriteArraySet<String>()
    /**
     * Concurrent map, so terminal processes can be added or removed from different threads without
     * extra locking.
     */
    private val terminals = ConcurrentHashMap<String, Process>()
    /**
     * buildCoreTools() runs during construction, in declaration order, so anything it reads must
     * already be initialized above this line.
     */
    val tools: List<AgentToolSpec> = buildCoreTools()

    /** 询问用户是否允许调用工具（参数：工具名、参数 JSON），在主线程调用。 */
    var permissionAsk: (suspend (String, String) -> Boolean)? = null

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

    /** 模型可调用的工具。 */
    private fun buildCoreTools(): List<AgentToolSpec> = listOf(
        spec(
            name = "list_files",
            description = "列出工作区或指定目录中的文件",
            properties = mapOf("path" to ("string" to "相对工作区的路径，默认 .")),
            function = { args ->
                val dir = resolvePath(str(args, "path").ifBlank { "." })
                if (!dir.exists()) "目录不存在"
                else dir.listFiles()?.sortedBy { it.name.lowercase() }?.joinToString("\n") { f ->
                    "${if (f.isDirectory) "dir" else "file"}\t${f.length()}\t${f.name}"
                } ?: "(空)"
            }
        ),
        spec(
            name = "read_file",
            description = "读取工作区文件。图片会做本地识别（文字+画面标签），音频会说明无法直接听。",
            properties = mapOf("path" to ("string" to "相对路径")),
            required = listOf("path"),
            function = { args ->
                val file = resolvePath(str(args, "path"))
                when {
                    !file.isFile -> "文件不存在"
                    isImageFile(file) -> ImageUnderstand.describe(file)
                    isAudioFile(file) ->
                        "音频文件 ${file.name}，当前模型无法直接听音频。"
                    else -> file.readText().take(80_000)
                }
            }
        ),
        spec(
            name = "write_file",
            description = "写入工作区文件",
            properties = mapOf(
                "path" to ("string" to "相对路径"),
                "content" to ("string" to "文件内容")
            ),
            required = listOf("path", "content"),
            function = { args ->
                val file = resolvePath(str(args, "path"))
                file.parentFile?.mkdirs()
                file.writeText(str(args, "content"))
                "已写入 ${file.absolutePath}"
            }
        ),
        spec(
            name = "delete_file",
            description = "删除工作区文件",
            properties = mapOf("path" to ("string" to "相对路径")),
            required = listOf("path"),
            function = { args ->
                val file = resolvePath(str(args, "path"))
                if (!file.exists()) "不存在" else {
                    file.deleteRecursively()
                    "已删除"
                }
            }
        ),
        spec(
            name = "search_files",
            description = "在工作区搜索文本",
            properties = mapOf(
                "query" to ("string" to "关键词"),
                "path" to ("string" to "起始目录")
            ),
            required = listOf("query"),
            function = { args ->
                val query = str(args, "query")
                val root = resolvePath(str(args, "path").ifBlank { "." })
                val matches = mutableListOf<String>()
                root.walkTopDown()
                    .filter { it.isFile && it.length() < 200_000 }
                    .forEach { file ->
                        runCatching {
                            file.readLines().forEachIndexed { index, line ->
                                if (line.contains(query, ignoreCase = true) && matches.size < 40) {
                                    matches += "${file.toRelativeString(workspace)}:${index + 1}: ${line.trim().take(160)}"
                                }
                            }
                        }
                    }
                matches.joinToString("\n").ifBlank { "没有匹配" }
            }
        ),
        spec(
            name = "use_package",
            description = "启用一组本机额外工具。" +
                "name=files/web/apps/screen/browser/shell/linux/ssh/graph/voice。" +
                "空 name 列出可选包。萌宅软件库不是包，search_software 已经可用，" +
                "不要对本工具传 software，也不要让用户去设置里开插件。",
            properties = mapOf("name" to ("string" to "包名，空=列出")),
            function = { args ->
                val raw = str(args, "name").ifBlank { str(args, "package") }
                val name = raw.trim().lowercase(Locale.ROOT)
                if (name.isBlank()) {
                    ToolPacks.OPTIONAL.joinToString("\n") { pack ->
                        val on = pack.id in activePacks()
                        "${pack.id}\t${pack.title}\t${pack.hint}\t${if (on) "已启用" else "未启用"}"
                    }
                } else if (name in setOf("software", "software库", "软件", "软件库", "软件搜索", "萌宅软件库")) {
                    "萌宅软件库已经启用。直接调用 search_software / browse_software / " +
                        "get_software_detail，不要让用户去设置、扩展或插件页。"
                } else {
                    val pack = ToolPacks.OPTIONAL.firstOrNull { it.id == name }
                        ?: return@spec "没有这个包。可选：" +
                            ToolPacks.OPTIONAL.joinToString { it.id } +
                            "。软件库不在其中，请直接 search_software。"
                    sessionPacks += pack.id
                    ToolPacks.describe(pack.id, tools)
                }
            }
        ),
    )

    private fun resolvePath(raw: String): File {
        val cleaned = raw.trim().ifBlank { "." }
        val file = if (File(cleaned).isAbsolute) File(cleaned) else File(workspace, cleaned)
        // Canonical form resolves "..", so the check below sees the real target; a blank path
        // resolves to the workspace itself.
        val canonical = file.canonicalFile
        val workspaceCanonical = workspace.canonicalFile
        // Compare whole path components so that sibling folders sharing a name prefix are rejected
        check(canonical.toPath().startsWith(workspaceCanonical.toPath())) { "路径超出工作区" }
        return canonical
    }

    private fun isImageFile(file: File): Boolean =
        file.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")

    private fun isAudioFile(file: File): Boolean =
        file.extension.lowercase() in setOf("mp3", "wav", "ogg", "m4a", "aac", "webm", "flac")

    private fun str(args: JsonObject, key: String): String = args.get(key).stringOrNull().orEmpty()

    private fun spec(
        name: String,
        description: String,
        properties: Map<String, Pair<String, String>>,
        required: List<String> = emptyList(),
        function: suspend (JsonObject) -> String
    ) = AgentToolSpec(name, description, properties, required, function)

    companion object {
        // 搜索降级用停用词：纯闲聊 / 意图词 / 代词——长度 ≥2 但不该作关键词打分的中文片段。
        // 典型如用户说「有没有类似开放世界那个的游戏，大概是什么玩法」，逐字重叠会命中「游戏/资源/那个…」导致
        // 空结果；用它把长段中文切碎后丢弃这类词，只留「开放世界」这类有辨识度的特征词 token 去打分。
        private val SOFTWARE_SEARCH_STOPWORDS = setOf(
            "那个", "这个", "一个", "一下", "一些", "类似", "好像", "好似", "那种", "这种", "可以", "有没有",
            "帮我", "帮忙", "找找", "寻找", "推荐", "什么", "怎么", "哪个", "哪些", "软件", "游戏", "资源",
            "下载", "萌宅", "社区", "里面", "比较", "像是", "玩法", "大概", "就是", "还是", "或者", "以及",
            "我想", "我要", "给我", "看看", "介绍", "之类", "有点", "非常", "特别"
        )

        // 名词型玩法/题材特征词
        private val SOFTWARE_FEATURE_PHRASES = listOf(
            // 类型题材
            "开放世界", "二次元", "银河战士", "我的世界", "类幸存者", "自动射击", "第一人称", "第三人称",
            "类魂", "肉鸽", "幸存者", "塔防", "卡牌", "放置", "养成", "恋爱", "乙女", "百合", "沙盒",
            "像素", "恐怖", "解谜", "射击", "策略", "模拟", "经营", "回合", "即时", "音游", "格斗",
            "赛车", "独立", "休闲", "冒险", "动作", "生存", "建造", "种田", "美少女", "横版", "弹幕",
            "立绘", "剧情", "rpg", "fps", "galgame",
        )
    }
}
