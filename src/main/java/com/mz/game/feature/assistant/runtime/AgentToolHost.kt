/*
 * Exposes a fixed catalogue of model-callable tools and runs them behind a pack gate and a
 * per-tool permission policy. toolSchema turns the catalogue into a function-calling JSON array
 * limited to the packs from activePacks. execute takes a tool name plus JSON arguments, checks the
 * pack and the onboarding policy (asking through permissionAsk on the main thread when needed),
 * parses the arguments and runs the tool's lambda on the IO dispatcher. Every outcome, including
 * refusals and exceptions, comes back as plain text for the model. File tools are confined to the
 * ai_workspace directory by resolvePath, terminal processes live in the terminals map from create
 * to close, and use_package adds packs to a session set that the gate and schema read on their
 * next call.
 */
package com.mz.game.feature.assistant.runtime

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.AiMemoryUpsertRequest
import com.mz.game.data.repository.AiRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.assistant.apps.AmStart
import com.mz.game.feature.assistant.apps.InstalledApps
import com.mz.game.feature.assistant.automation.UiAutomation
import com.mz.game.feature.assistant.browser.BrowserAgent
import com.mz.game.feature.assistant.capability.AssistantCapabilityProbe
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.media.ImageUnderstand
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.feature.assistant.shizuku.AssistantShell
import com.mz.game.feature.assistant.shizuku.ShizukuBridge
import com.mz.game.feature.assistant.voice.AssistantTts
import com.mz.game.feature.assistant.workflow.WorkflowComposer
import com.mz.game.feature.assistant.workspace.SshWorkspace
import com.mz.game.feature.home.HomeSection
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The assistant's tool host: the workspace and session state, the tools the model can call, the
 * pack gate and the per-category permission policy around every call.
 */
class AgentToolHost(
    private val context: Context,
    private val repository: AiRepository,
) {
    /**
     * Created when the host is constructed, so list_files and write_file never meet a missing
     * root; every file tool resolves its path against this directory through resolvePath.
     */
    private val workspace: File = File(context.filesDir, "ai_workspace").apply { mkdirs() }
    /**
     * Holds the persistent settings the host reads on each call: enabled packs, per-tool policy,
     * permission level and SSH host details. Because nothing is cached here, changes made
     * elsewhere in the app take effect on the next tool call without rebuilding the host.
     */
    private val onboarding = AiOnboardingStore(context)
    // 记忆图存储
    private val graph = MemoryGraphStore(repository)
    // 会话级已激活的扩展工具包 id
    private val sessionPacks = CopyOnWriteArraySet<String>()
    /**
     * Live terminal processes keyed by the 8-character id that create_terminal_session returns. An
     * entry stays until close_terminal_session removes and destroys it. A concurrent map is used
     * because tool calls run on the IO dispatcher and may overlap.
     */
    private val terminals = ConcurrentHashMap<String, Process>()
    // 萌宅软件库（search_software / browse_software 等）
    private val softwareRepository = SoftwareRepository()
    /**
     * Built once, after the fields above, because property initializers run top to bottom. The
     * tool lambdas only read those fields when a tool is actually called, and use_package reads
     * this same list at call time to describe a pack.
     */
    val tools: List<AgentToolSpec> = buildCoreTools()

    /** 询问用户是否允许调用工具（参数：工具名、参数 JSON），在主线程调用。 */
    var permissionAsk: (suspend (String, String) -> Boolean)? = null

    /**
     * Builds a new SshWorkspace from the stored settings on every SSH tool call, so edits on the
     * workspace page apply immediately. The check throws IllegalStateException carrying the
     * Chinese hint, and execute turns that into a "工具失败: …" reply instead of crashing.
     */
    private fun ssh(): SshWorkspace {
        check(!onboarding.sshHost().isBlank()) { "尚未配置 SSH 主机，请到工作区页填写" }
        return SshWorkspace(
            onboarding.sshHost(), onboarding.sshPort(), onboarding.sshUser(),
            onboarding.sshPassword()
        )
    }

    /**
     * The core and software packs are always active. The persistent packs and the session packs
     * are unioned into a set, so a pack enabled in both places appears once. Example: onboarding
     * enables "files" and use_package added "ssh", giving {core, software, files, ssh}.
     */
    fun activePacks(): Set<String> =
        setOf("core", "software") +
            onboarding.enabledToolPacks() + sessionPacks

    /** 当前启用工具包的提示词段落。 */
    fun packagePromptSection(): String =
        ToolPacks.promptSection(activePacks())

    /** 给模型看的 function schema（只暴露启用包内的工具） */
    fun toolSchema(characterMode: Boolean = false): JsonArray {
        // Read once per schema build, so every tool in this array is filtered against the same
        // snapshot even if use_package runs concurrently.
        val active = activePacks()
        val arr = JsonArray()
        // Tools in inactive packs are left out of the schema, but execute can still run them when
        // called with trusted = true.
        tools.filter { ToolPacks.of(it.name) in active }
            .forEach { t ->
            val props = JsonObject().apply {
                // Each property is a (JSON type, description) pair; every tool in this file
                // declares its parameters as "string", so numeric arguments such as x or hour
                // arrive as text and are parsed inside the tool.
                t.properties.forEach { (n, p) ->
                    add(n, JsonObject().apply {
                        addProperty("type", p.first)
                        addProperty("description", p.second)
                    })
                }
            }
            // JSON Schema object for the arguments. required is emitted even when empty, so tools
            // with no mandatory parameter get an empty array.
            val params = JsonObject().apply {
                addProperty("type", "object")
                add("properties", props)
                add("required", JsonArray().apply { t.required.forEach { add(it) } })
            }
            // Wraps each tool in the {type: "function", function: {name, description, parameters}}
            // envelope of the function-calling format the model request expects.
            arr.add(JsonObject().apply {
                addProperty("type", "function")
                add("function", JsonObject().apply {
                    addProperty("name", t.name)
                    addProperty("description", t.description)
                    add("parameters", params)
                })
            })
        }
        // An empty array is returned when no tool belongs to an active pack.
        return arr
    }

    /**
     * Always returns a string and never rethrows from a tool: unknown names, gate refusals, policy
     * refusals and tool exceptions all become text the model can read. The whole call runs on
     * Dispatchers.IO because most tools do blocking file, network or process work.
     */
    suspend fun execute(name: String, argumentsJson: String, trusted: Boolean = false): String =
        withContext(Dispatchers.IO) {
            // The first spec with a matching name wins; a name not in the catalogue is answered
            // with "未知工具" before any policy or permission check.
            val tool = tools.firstOrNull { it.name == name }
                ?: return@withContext "未知工具: $name"
            // 工具包门禁：未启用返回指引，模型拿到结构化引导而非硬错误。
            // 信任指令直接放行执行。
            val pack = ToolPacks.of(name)
            // Gate example: ssh_exec while the ssh pack is inactive returns guidance telling the
            // model to call use_package name=ssh first, rather than an error. trusted = true skips
            // this gate entirely.
            if (pack !in activePacks() && !trusted) {
                return@withContext "工具 $name 属于包「$pack」，当前未启用。先调用 " +
                    "use_package name=$pack，下一轮再用。不要让用户去系统设置或插件页。"
            }
            // 信任指令跳过询问、不再二次确认；被禁止的工具照常拦截。
            when (onboarding.policyForTool(name)) {
                // ALLOW runs the tool with no prompt.
                ToolPolicy.ALLOW -> Unit
                // DENY refuses even when trusted is true, so a blocked tool cannot be reached
                // through a trusted instruction.
                ToolPolicy.DENY -> return@withContext "工具 $name 已被禁止"
                // ASK prompts only for untrusted calls; a trusted call goes straight through
                // without a second confirmation.
                ToolPolicy.ASK -> if (!trusted) {
                    // The callback runs on the main thread because it shows UI to the user. If no
                    // callback is set, the answer counts as a refusal, so ASK tools cannot run
                    // untrusted without one.
                    val allowed = withContext(Dispatchers.Main) {
                        permissionAsk?.invoke(name, argumentsJson) ?: false
                    }
                    // A refusal is reported back to the model as text, and the tool body never
                    // runs.
                    if (!allowed) return@withContext "用户拒绝了工具 $name"
                }
            }
            // A blank argument string is treated as "{}". Malformed JSON, or JSON that parses to
            // null, falls back to an empty object, so tools see every key as missing and str()
            // hands them "".
            val args = runCatching {
                RetrofitClient.gson.fromJson(
                    argumentsJson.ifBlank { "{}" }, JsonObject::class.java
                )
            }.getOrNull() ?: JsonObject()
            // Catches every failure inside a tool, including resolvePath's out-of-workspace check
            // and the getOrThrow calls on repository results. The reply uses the exception
            // message, or the exception class name when the message is null.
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
                    // The existence test comes first, so a directory whose name ends in .png still
                    // gets "文件不存在". Anything that is neither image nor audio is read as text and
                    // cut to 80,000 characters.
                    !file.isFile -> "文件不存在"
                    // Image detection is by file extension only (see isImageFile); the file
                    // content is not inspected before handing it to ImageUnderstand.describe.
                    isImageFile(file) -> ImageUnderstand.describe(file)
                    // Audio files are never read; the reply only names the file so the model knows
                    // it cannot listen to it.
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
                    // The path may name a directory, so deleteRecursively removes it together with
                    // everything below it.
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
                            // Each file is read inside runCatching, so a file that cannot be read
                            // as text is skipped and the walk continues. Files of 200,000 bytes or
                            // more were already filtered out, and at most 40 matches are
                            // collected.
                            file.readLines().forEachIndexed { index, line ->
                                if (line.contains(query, ignoreCase = true) && matches.size < 40) {
                                    // Match format is workspace-relative path, 1-based line
                                    // number, then the trimmed line cut to 160 characters, e.g.
                                    // "notes/a.txt:3: hello world".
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
                    // An empty name lists every optional pack with its id, title, hint and state.
                    // A pack shows as enabled if it is on in onboarding or was added this session.
                    ToolPacks.OPTIONAL.joinToString("\n") { pack ->
                        val on = pack.id in activePacks()
                        "${pack.id}\t${pack.title}\t${pack.hint}\t${if (on) "已启用" else "未启用"}"
                    }
                } else if (name in setOf("software", "software库", "软件", "软件库", "软件搜索", "萌宅软件库")) {
                    "萌宅软件库已经启用。直接调用 search_software / browse_software / " +
                        "get_software_detail，不要让用户去设置、扩展或插件页。"
                } else {
                    // The name has been trimmed and lowercased, so " SSH " matches id "ssh". The
                    // return@spec leaves only this lambda with the not-found text, which lists the
                    // valid ids.
                    val pack = ToolPacks.OPTIONAL.firstOrNull { it.id == name }
                        ?: return@spec "没有这个包。可选：" +
                            ToolPacks.OPTIONAL.joinToString { it.id } +
                            "。软件库不在其中，请直接 search_software。"
                    // Stored only in sessionPacks, not in the onboarding store, so it lasts as
                    // long as this host instance. The gate in execute sees it on the next call,
                    // and the schema includes its tools the next time toolSchema is built.
                    sessionPacks += pack.id
                    // Returns the text ToolPacks.describe builds for the pack from the full tool
                    // list, so the model learns the new tools right away.
                    ToolPacks.describe(pack.id, tools)
                }
            }
        ),
        spec(
            name = "http_request",
            description = "对任意 URL 发 HTTP。不要用它搜索萌宅软件库。",
            properties = mapOf(
                "url" to ("string" to "URL"),
                "method" to ("string" to "GET/POST"),
                "body" to ("string" to "可选请求体")
            ),
            required = listOf("url"),
            function = { args ->
                val method = str(args, "method").ifBlank { "GET" }.uppercase(Locale.ROOT)
                val request = Request.Builder().url(str(args, "url"))
                if (method == "POST" || method == "PUT") {
                    // Only POST and PUT attach a body, with no media type. Any other method string
                    // leaves the request as OkHttp's default GET. An invalid URL makes
                    // Request.Builder.url throw, which execute reports as a tool failure.
                    request.method(method, str(args, "body").toRequestBody(null))
                }
                RetrofitClient.sharedOkHttpClient.newCall(request.build()).execute().use {
                    "HTTP ${it.code}\n${it.body?.string()?.take(12_000).orEmpty()}"
                }
            }
        ),
        spec(
            name = "visit_web",
            description = "抓取网页正文。不要用它搜索萌宅软件库。",
            properties = mapOf("url" to ("string" to "URL")),
            required = listOf("url"),
            function = { args ->
                val request = Request.Builder().url(str(args, "url"))
                    .header("User-Agent", "MengzhaiAssistant/1.0")
                    .build()
                RetrofitClient.sharedOkHttpClient.newCall(request).execute().use {
                    // A response without a body is treated as an empty page.
                    val body = it.body?.string().orEmpty()
                    // Script and style blocks are removed first, non-greedy and case-insensitive,
                    // so their code does not survive once ordinary tags are stripped. Whitespace
                    // is then collapsed and the text cut to 10,000 characters. Example: "<p>Hi
                    // <b>there</b></p>" becomes "Hi there".
                    val text = body
                        .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
                        .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
                        .replace(Regex("<[^>]+>"), " ")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .take(10_000)
                    // A page that is empty after stripping still reports its HTTP status code, so
                    // the model can tell an error page from a script-only page.
                    if (text.isBlank()) "空页面 HTTP ${it.code}" else text
                }
            }
        ),
        spec(
            name = "device_info",
            description = "读取设备信息，含当前权限级别与无障碍/悬浮窗/Shizuku/ROOT 实况。",
            properties = emptyMap(),
            function = {
                buildString {
                    // One key=value line per fact, so the model can parse it. Every capability
                    // below is probed live at call time, not read from a cache.
                    appendLine("brand=${Build.BRAND}")
                    appendLine("model=${Build.MODEL}")
                    appendLine("sdk=${Build.VERSION.SDK_INT}")
                    appendLine("release=${Build.VERSION.RELEASE}")
                    appendLine("package=${context.packageName}")
                    appendLine("workspace=${workspace.absolutePath}")
                    // Both the enum name and its display label are emitted: the name for matching,
                    // the label for wording replies to the user.
                    appendLine("permission_level=${onboarding.permissionLevel().name}")
                    appendLine("permission_label=${onboarding.permissionLevel().label}")
                    // Accessibility, overlay, Shizuku and root states are queried on each call, so
                    // the answer reflects changes the user just made in system settings.
                    appendLine("accessibility=${AssistantCapabilityProbe.isAccessibilityEnabled(context)}")
                    appendLine("overlay=${Settings.canDrawOverlays(context)}")
                    appendLine("shizuku_installed=${ShizukuBridge.isInstalled(context)}")
                    appendLine("shizuku_running=${ShizukuBridge.isRunning()}")
                    appendLine("shizuku_granted=${ShizukuBridge.hasPermission()}")
                    appendLine("root=${AssistantCapabilityProbe.isRootAvailable()}")
                    appendLine("device_admin=${AssistantCapabilityProbe.isDeviceAdmin(context)}")
                }
            }
        ),
        spec(
            name = "open_floating_window",
            description = "把这段对话挂到系统悬浮窗上，用户切到别的 App 也能继续看。" +
                "mode=ball 悬浮球（默认，最不挡屏幕）、window 小窗对话、voice 语音全屏、close 关闭悬浮窗。" +
                "要去别的 App 里操作、或用户说「挂着/后台聊/悬浮窗」时用它。" +
                "没有悬浮窗权限会直接返回提示。",
            properties = mapOf(
                "mode" to ("string" to "ball / window / voice / close，默认 ball")
            ),
            function = { args ->
                val mode = str(args, "mode").ifBlank { str(args, "state") }.trim().lowercase(Locale.ROOT)
                withContext(Dispatchers.Main) {
                    // Runs on the main thread because it opens or closes a system window. The mode
                    // falls back to the "state" key, then is trimmed and lowercased; a blank mode
                    // is passed as "", and choosing a default for it is left to
                    // AssistantFloatingController.open.
                    AssistantFloatingController.open(context, mode)
                }
            }
        ),
        spec(
            name = "list_installed_apps",
            description = "列出这台手机上已安装的应用（不是萌宅软件库）。" +
                "用户问「我手机有什么」「打开微信」前先用这个查。",
            properties = mapOf("query" to ("string" to "应用名或包名，可空=列出桌面应用")),
            function = { args ->
                val apps = InstalledApps.list(context, str(args, "query"))
                if (apps.isEmpty()) {
                    "看不到已安装应用。Android 11+ 需要清单里的 QUERY_ALL_PACKAGES；" +
                        "部分机型还要在系统设置里允许「读取应用列表」。有 Shizuku 时会再用 pm list 补一层。"
                } else buildString {
                    // The header counts every app found, even though only the first 80 are listed
                    // below.
                    appendLine("本机应用 ${apps.size} 个（含桌面入口优先）：")
                    // Caps the listing at 80 entries to keep the reply short.
                    apps.take(80).forEach { app ->
                        append(app.label)
                        append("\t")
                        append(app.packageName)
                        // Apps without a launcher entry are still listed but marked, since they
                        // may not be openable by name.
                        if (!app.launchable) append("\t无桌面入口")
                        appendLine()
                    }
                }.trim()
            }
        ),
        spec(
            name = "open_app",
            description = "打开这台手机上已安装的应用。name 可以是应用名、包名，或 am 组件 包名/.Activity。不要用 search_software，也不要在普通 shell 里 am start。",
            properties = mapOf("name" to ("string" to "应用名、包名或 包名/Activity")),
            required = listOf("name"),
            function = { args ->
                val name = str(args, "name").ifBlank { str(args, "package") }
                val component = name.ifBlank { str(args, "component") }
                withContext(Dispatchers.Main) {
                    // The target falls back from "name" to "package" to "component", and openInApp
                    // runs on the main thread because it starts an activity.
                    openInApp(component)
                }
            }
        ),
        spec(
            name = "execute_intent",
            description = "用应用内 Intent 启动 Activity，等价于可用的 am start。component 如 com.tencent.mm/.ui.LauncherUI。",
            properties = mapOf(
                "component" to ("string" to "包名/Activity"),
                "action" to ("string" to "如 android.intent.action.VIEW"),
                "data" to ("string" to "URI"),
                "package" to ("string" to "包名")
            ),
            function = { args ->
                val line = buildString {
                    // Rebuilds an am start line from whichever arguments are non-blank, in the
                    // order -n, -a, -d, -p. Example: component "pkg/.Main" plus action VIEW gives
                    // "am start -n pkg/.Main -a android.intent.action.VIEW". With no arguments the
                    // line is just "am start".
                    append("am start")
                    if (str(args, "component").isNotBlank()) append(" -n ").append(str(args, "component"))
                    if (str(args, "action").isNotBlank()) append(" -a ").append(str(args, "action"))
                    if (str(args, "data").isNotBlank()) append(" -d ").append(str(args, "data"))
                    if (str(args, "package").isNotBlank()) append(" -p ").append(str(args, "package"))
                }
                withContext(Dispatchers.Main) {
                    // The line is run in-app by AmStart on the main thread; any failure comes back
                    // as "execute_intent 失败: …" rather than an exception.
                    runIntent(line)
                }
            }
        ),
        spec(
            name = "open_url",
            description = "用系统浏览器打开链接",
            properties = mapOf("url" to ("string" to "URL")),
            required = listOf("url"),
            function = { args ->
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(str(args, "url")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                "已打开"
            }
        ),
        spec(
            name = "execute_shell",
            description = "按当前权限级别执行 shell。基础权限下 am start 会转成应用内 Intent；调试权限才是真 am。",
            properties = mapOf("command" to ("string" to "命令")),
            required = listOf("command"),
            function = { args ->
                val command = str(args, "command").trim()
                if (command.isBlank()) "命令为空"
                else AssistantShell.exec(context, command, workspace).take(8000)
            }
        ),
        spec(
            name = "create_terminal_session",
            description = "创建终端会话（要先在权限页装好终端环境）",
            properties = emptyMap(),
            function = {
                val userspace = UbuntuUserspace(context)
                if (!userspace.ready()) {
                    "还没装终端环境。去权限页点「终端环境」装好，才能跑电脑命令。"
                } else {
                    // The id is the first 8 hex characters of a random UUID, for example
                    // "3f2a9c1d".
                    val id = UUID.randomUUID().toString().take(8)
                    // The process stays in the map until close_terminal_session removes it, so the
                    // id can be reused across many execute_in_terminal_session calls.
                    terminals[id] = userspace.openSession()
                    "session=$id"
                }
            }
        ),
        spec(
            name = "execute_in_terminal_session",
            description = "向终端会话写入命令",
            properties = mapOf(
                "session_id" to ("string" to "会话 ID"),
                "command" to ("string" to "命令")
            ),
            required = listOf("session_id", "command"),
            function = { args ->
                val command = str(args, "command").trim()
                if (AmStart.matches(command)) {
                    // Lines that AmStart recognises as am start are run as an in-app Intent on the
                    // main thread and never reach the terminal. For them the session id is not
                    // even looked up.
                    withContext(Dispatchers.Main) { runAm(command) }
                } else {
                    // An unknown or already closed id returns "会话不存在" without writing anything.
                    val process = terminals[str(args, "session_id")] ?: return@spec "会话不存在"
                    // The trailing newline submits the line to the shell; the write is UTF-8 so
                    // non-ASCII commands arrive intact.
                    process.outputStream.write((command + "\n").toByteArray(Charsets.UTF_8))
                    process.outputStream.flush()
                    // Collect whatever output arrives within about 1.2 seconds.
                    val deadline = System.currentTimeMillis() + 1200
                    // Output is collected as raw bytes and decoded once at the end, so multi-byte
                    // characters are joined before decoding.
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(1024)
                    // Polls until the deadline: available() tells how much can be read without
                    // blocking, and with nothing there the loop sleeps 80 ms. Output that arrives
                    // after about 1.2 s stays in the stream and shows up in the next call's reply.
                    while (System.currentTimeMillis() < deadline) {
                        val n = process.inputStream.available()
                        if (n <= 0) {
                            Thread.sleep(80)
                            continue
                        }
                        // Reads at most min(1024, available) bytes, so read returns at once
                        // instead of blocking past the deadline.
                        val len = process.inputStream.read(buf, 0, minOf(buf.size, n))
                        if (len > 0) out.write(buf, 0, len)
                        // The byte count is a cheap first test. A Chinese character takes 3 bytes
                        // in UTF-8, so 8,000 bytes may decode to only about 2,667 characters;
                        // decoding confirms that 8,000 characters really arrived before stopping
                        // early.
                        if (out.size() >= 8000 && String(out.toByteArray(), Charsets.UTF_8).length >= 8000) break
                    }
                    val text = String(out.toByteArray(), Charsets.UTF_8)
                    // Empty output is not an error: the command was sent, and its output may
                    // arrive on a later call.
                    if (text.isBlank()) "已发送（暂无输出）" else text.take(8000)
                }
            }
        ),
        spec(
            name = "close_terminal_session",
            description = "关闭终端会话",
            properties = mapOf("session_id" to ("string" to "会话 ID")),
            required = listOf("session_id"),
            function = { args ->
                terminals.remove(str(args, "session_id"))?.destroyForcibly()
                "已关闭"
            }
        ),
        spec(
            name = "search_software",
            description = "在萌宅软件库搜索。支持软件名，也支持粗略描述（画风、类型、玩法，如「二次元开放世界」「类似原神」）。" +
                "会按标题、标签、简介匹配。不要搜网页。",
            properties = mapOf(
                "query" to ("string" to "软件名，或玩法/画风/类型等描述。可把整段用户描述原样传入"),
                "platform" to ("string" to "可选：android / pc / 全部")
            ),
            required = listOf("query"),
            function = { args ->
                val query = str(args, "query").trim()
                if (query.isBlank()) {
                    "请提供搜索关键词"
                } else {
                    // null means no platform filter (see normalizePlatform).
                    val platform = normalizePlatform(str(args, "platform"))
                    // Turns a free-form description into a short keyword list, so a long chatty
                    // request does not fail on word-by-word matching.
                    val phrases = extractSoftwareKeywords(query)
                    // The keywords are joined with spaces; if none were extracted the raw query is
                    // searched as-is.
                    val search = phrases.joinToString(" ").ifBlank { query }
                    // First page of at most 15 results from offset 0, with no category filter.
                    val result = softwareRepository.fetchSoftwareList(null, platform, search, 15, 0)
                    // Only a failure of this first request is reported to the model; the fallback
                    // request below swallows its own errors.
                    result.exceptionOrNull()?.let { return@spec "搜索失败: ${it.message}" }
                    val page = result.getOrThrow()
                    // The fallback runs only when the keyword search found fewer than 5 items and
                    // differs from the raw query; it fetches up to 10 more using the raw text. A
                    // failed fallback simply adds nothing.
                    val extra = if (page.items.size < 5 && search != query) {
                        softwareRepository.fetchSoftwareList(null, platform, query, 10, 0)
                            .getOrNull()?.items.orEmpty()
                    } else emptyList()
                    // Keyword results come first; distinctBy keeps the first copy of each id, and
                    // the list is capped at 15. The total shown is this merged count, not the
                    // server's total.
                    val merged = (page.items + extra).distinctBy { it.id }.take(15)
                    formatSoftwarePage(
                        title = if (phrases.isEmpty()) "搜索「$query」"
                        else "按描述匹配「${phrases.joinToString("、")}」",
                        items = merged,
                        total = merged.size
                    )
                }
            }
        ),
        spec(
            name = "browse_software",
            description = "浏览萌宅软件库分区：最新、最热、高分、周下载。用户说热门/推荐/最新时用这个。",
            properties = mapOf(
                "section" to ("string" to "latest / most-liked / top-rated / week-downloads"),
                "platform" to ("string" to "可选：android / pc / 全部")
            ),
            function = { args ->
                val section = parseHomeSection(str(args, "section"))
                val platform = normalizePlatform(str(args, "platform"))
                val result = softwareRepository.fetchSoftwareHomeSection(section, 12, 0, platform)
                result.exceptionOrNull()?.let { return@spec "浏览失败: ${it.message}" }
                val page = result.getOrThrow()
                formatSoftwarePage("萌宅软件库 · ${section.title}", page.items, page.total)
            }
        ),
        spec(
            name = "list_software_categories",
            description = "列出萌宅软件库分类",
            properties = emptyMap(),
            function = {
                val result = softwareRepository.fetchCategories()
                result.exceptionOrNull()?.let { return@spec "读取分类失败: ${it.message}" }
                result.getOrThrow().joinToString("\n") { "id=${it.id} | ${it.name}" }.ifBlank { "暂无分类" }
            }
        ),
        spec(
            name = "get_software_detail",
            description = "读取萌宅软件库中某条已上架软件的详情。id 必须来自 search_software / browse_software。",
            properties = mapOf("id" to ("string" to "软件 ID")),
            required = listOf("id"),
            function = { args ->
                val result = softwareRepository.fetchSoftwareDetail(str(args, "id"))
                result.exceptionOrNull()?.let {
                    // Points the model back to search_software, since an id that did not come from
                    // the library's own results is the usual reason this fails.
                    return@spec "读取失败: ${it.message}。请先 search_software 拿到库内 id。"
                }
                val item = result.getOrThrow()
                buildString {
                    // One key=value line per field, so the model can quote exact values.
                    appendLine("id=${item.id}")
                    appendLine("名称=${item.name}")
                    appendLine("平台=${item.platformLabel}")
                    appendLine("分类=${item.category}")
                    // The rating is printed together with the number of ratings behind it.
                    appendLine("评分=${item.rating}（${item.ratingCount}人）")
                    appendLine("下载=${item.downloadCount}")
                    appendLine("大小=${item.packageSize}")
                    appendLine("标签=${item.tags.joinToString("、")}")
                    // Falls back to the uploader's username when the display name is blank.
                    appendLine("上传者=${item.uploaderName.ifBlank { item.uploaderUsername }}")
                    // Only the first 1,800 characters of the intro are sent, to bound the reply
                    // size.
                    appendLine("简介=${item.intro.take(1800)}")
                }
            }
        ),
        spec(
            name = "memory_list",
            description = "列出云端长期记忆",
            properties = emptyMap(),
            function = {
                repository.listMemory().getOrThrow().joinToString("\n") {
                    "${it.id}\t${it.title}\t${it.content.take(80)}"
                }.ifBlank { "暂无记忆" }
            }
        ),
        spec(
            name = "memory_upsert",
            description = "写入云端长期记忆",
            properties = mapOf(
                "title" to ("string" to "标题"),
                "content" to ("string" to "内容"),
                "id" to ("string" to "可选已有 ID")
            ),
            required = listOf("content"),
            function = { args ->
                val id = repository.upsertMemory(
                    AiMemoryUpsertRequest(
                        id = str(args, "id").takeIf { it.isNotBlank() },
                        title = str(args, "title"),
                        content = str(args, "content")
                    )
                ).getOrThrow()
                "已保存 id=$id"
            }
        ),
        spec(
            name = "speak_text",
            description = "朗读文本（系统 TTS 或你配置的 HTTP TTS）",
            properties = mapOf("text" to ("string" to "文本")),
            required = listOf("text"),
            function = { args ->
                AssistantTts.speak(context, str(args, "text"))
                "已朗读"
            }
        ),
        spec(
            name = "ui_dump",
            description = "说明当前 UI 自动化与 Shizuku 状态",
            properties = emptyMap(),
            function = {
                buildString {
                    // Status summary only; it does not dump the screen. The last line points the
                    // model to the tools that act on the UI.
                    appendLine("权限级别=${onboarding.permissionLevel().label}")
                    appendLine("Shizuku安装=${ShizukuBridge.isInstalled(context)}")
                    appendLine("Shizuku运行=${ShizukuBridge.isRunning()}")
                    appendLine("Shizuku授权=${ShizukuBridge.hasPermission()}")
                    // Reports which shell channel AssistantShell would use for commands under the
                    // current setup.
                    appendLine("终端通道=${AssistantShell.channelLabel(context)}")
                    append("可用 ui_dump_tree / ui_click / ui_swipe / ui_set_text / ui_key。无障碍自动化需在权限页开启服务。")
                }
            }
        ),
        spec(
            name = "ui_dump_tree",
            description = "读取当前屏幕可点控件（短列表）。连续操作时点完会自动带新界面，不必每步再 dump。",
            properties = emptyMap(),
            function = {
                UiAutomation.dump()
            }
        ),
        spec(
            name = "ui_click",
            description = "按文字点击当前屏幕。优先点控件，很快。点完会返回新界面要点，一般不用再 dump。",
            properties = mapOf(
                "text" to ("string" to "控件上的字"),
                "x" to ("string" to "可选横坐标，仅文字找不到时用"),
                "y" to ("string" to "可选纵坐标")
            ),
            function = { args ->
                val x = str(args, "x").toFloatOrNull() ?: -1f
                val y = str(args, "y").toFloatOrNull() ?: -1f
                UiAutomation.click(str(args, "text"), x, y)
            }
        ),
        spec(
            name = "ui_swipe",
            description = "在屏幕上滑动",
            properties = mapOf(
                "x1" to ("string" to "起点 x"),
                "y1" to ("string" to "起点 y"),
                "x2" to ("string" to "终点 x"),
                "y2" to ("string" to "终点 y")
            ),
            required = listOf("x1", "y1", "x2", "y2"),
            function = { args ->
                val x1 = str(args, "x1").toFloatOrNull() ?: 0f
                val y1 = str(args, "y1").toFloatOrNull() ?: 0f
                val x2 = str(args, "x2").toFloatOrNull() ?: 0f
                val y2 = str(args, "y2").toFloatOrNull() ?: 0f
                UiAutomation.swipe(x1, y1, x2, y2)
            }
        ),
        spec(
            name = "ui_set_text",
            description = "向当前输入框填字",
            properties = mapOf("text" to ("string" to "内容")),
            required = listOf("text"),
            function = { args ->
                UiAutomation.setText(str(args, "text"), str(args, "hint"))
            }
        ),
        spec(
            name = "ui_key",
            description = "系统键：back / home / recents",
            properties = mapOf("name" to ("string" to "back/home/recents")),
            required = listOf("name"),
            function = { args ->
                UiAutomation.key(str(args, "name"))
            }
        ),
        spec(
            name = "ui_run",
            description = "一次执行多步屏幕操作，避免每步都等模型。steps 例：click:登录 | wait:120 | type:你好 | key:back | swipe:100,800,100,200",
            properties = mapOf("steps" to ("string" to "用 | 分隔的步骤")),
            required = listOf("steps"),
            function = { args ->
                val raw = str(args, "steps").ifBlank { str(args, "script") }
                UiAutomation.runScript(raw)
            }
        ),
        spec(
            name = "browser_open",
            description = "内置浏览器打开网址",
            properties = mapOf("url" to ("string" to "URL")),
            required = listOf("url"),
            function = { args ->
                BrowserAgent.get(context).open(str(args, "url"))
            }
        ),
        spec(
            name = "browser_html",
            description = "读取内置浏览器当前页 HTML",
            properties = emptyMap(),
            function = {
                BrowserAgent.get(context).html()
            }
        ),
        spec(
            name = "browser_click",
            description = "按 CSS 选择器点击内置网页",
            properties = mapOf("selector" to ("string" to "CSS")),
            required = listOf("selector"),
            function = { args ->
                BrowserAgent.get(context).click(str(args, "selector"))
            }
        ),
        spec(
            name = "browser_type",
            description = "向内置网页输入",
            properties = mapOf(
                "selector" to ("string" to "CSS"),
                "text" to ("string" to "内容")
            ),
            required = listOf("selector", "text"),
            function = { args ->
                BrowserAgent.get(context)
                    .type(str(args, "selector"), str(args, "text"))
            }
        ),
        spec(
            name = "browser_scroll",
            description = "滚动内置网页",
            properties = mapOf("dy" to ("string" to "像素，正数向下")),
            function = { args ->
                BrowserAgent.get(context)
                    .scroll(str(args, "dy").toIntOrNull() ?: 600)
            }
        ),
        spec(
            name = "ubuntu_exec",
            description = "在已装好的终端环境里执行命令。没装的话先到权限页安装终端环境。",
            properties = mapOf("command" to ("string" to "命令")),
            required = listOf("command"),
            function = { args ->
                UbuntuUserspace(context).exec(str(args, "command"))
            }
        ),
        spec(
            name = "ssh_exec",
            description = "在已保存的 SSH 主机执行命令",
            properties = mapOf("command" to ("string" to "命令")),
            required = listOf("command"),
            function = { args -> ssh().exec(str(args, "command")) }
        ),
        spec(
            name = "ssh_list",
            description = "列出 SSH 路径",
            properties = mapOf("path" to ("string" to "远程路径")),
            function = { args -> ssh().list(str(args, "path").ifBlank { "." }) }
        ),
        spec(
            name = "ssh_read",
            description = "读取 SSH 文件",
            properties = mapOf("path" to ("string" to "远程路径")),
            required = listOf("path"),
            function = { args -> ssh().read(str(args, "path")) }
        ),
        spec(
            name = "ssh_write",
            description = "写入 SSH 文件",
            properties = mapOf(
                "path" to ("string" to "远程路径"),
                "content" to ("string" to "内容")
            ),
            required = listOf("path", "content"),
            function = { args -> ssh().write(str(args, "path"), str(args, "content")) }
        ),
        spec(
            name = "memory_graph_search",
            description = "按关键词检索图谱记忆（节点+关系）",
            properties = mapOf("query" to ("string" to "关键词")),
            function = { args -> graph.search(str(args, "query")) }
        ),
        spec(
            name = "memory_graph_dump",
            description = "导出图谱记忆",
            properties = emptyMap(),
            function = { graph.dump() }
        ),
        spec(
            name = "memory_graph_upsert",
            description = "写入图谱节点",
            properties = mapOf(
                "title" to ("string" to "标题"),
                "content" to ("string" to "内容"),
                "id" to ("string" to "可选 ID")
            ),
            required = listOf("content"),
            function = { args ->
                val id = graph.upsertNode(
                    title = str(args, "title"),
                    content = str(args, "content"),
                    id = str(args, "id").takeIf { it.isNotBlank() }
                )
                "节点 $id"
            }
        ),
        spec(
            name = "memory_graph_link",
            description = "连接两个记忆节点",
            properties = mapOf(
                "from" to ("string" to "起点 ID"),
                "to" to ("string" to "终点 ID"),
                "relation" to ("string" to "关系，如 认识/属于")
            ),
            required = listOf("from", "to"),
            function = { args ->
                graph.link(str(args, "from"), str(args, "to"), str(args, "relation").ifBlank { "related" })
                "已连接"
            }
        ),
        spec(
            name = "create_workflow",
            description = "给用户设一条自动触发。用户说「打开抖音就回我」「打开微信就接着聊」时立刻用这个。" +
                "打开应用必须填 app。默认绑当前这条对话，让角色自己回，不要固定台词，不要朗读，不要开语音全屏。" +
                "别的聊天不会被触发。",
            properties = mapOf(
                "name" to ("string" to "名称，可空"),
                "trigger" to ("string" to "app_open / schedule / speech / manual，可空会按参数猜"),
                "app" to ("string" to "应用名或包名，打开应用触发必填，如抖音"),
                "message" to ("string" to "发给这条对话的提示，可空；打开应用默认是「（打开了抖音）」"),
                "conversation" to ("string" to "要绑定的历史对话 id 或标题，可空=当前这条"),
                "ask_ai" to ("string" to "false 才念固定的话；打开应用默认 true，让角色自己回"),
                "speak" to ("string" to "是否朗读，默认 false"),
                "popup" to ("string" to "是否跳出小窗，默认 true"),
                "hour" to ("string" to "定时的小时 0-23"),
                "minute" to ("string" to "定时的分钟 0-59"),
                "time" to ("string" to "定时，如 09:30"),
                "interval_minutes" to ("string" to "每隔多少分钟提醒一次"),
                "phrase" to ("string" to "语音口令"),
                "enabled" to ("string" to "是否立即启用，默认 true")
            ),
            function = { args -> WorkflowComposer.create(context, args) }
        ),
        spec(
            name = "list_workflows",
            description = "列出已经设好的工作流",
            properties = emptyMap(),
            function = { WorkflowComposer.list(context) }
        ),
        spec(
            name = "delete_workflow",
            description = "删掉一条工作流",
            properties = mapOf("id" to ("string" to "名称或 id")),
            required = listOf("id"),
            function = { args ->
                val key = str(args, "id").ifBlank { str(args, "name") }
                WorkflowComposer.delete(context, key)
            }
        ),
        spec(
            name = "run_workflow",
            description = "马上跑一条已有的工作流",
            properties = mapOf("id" to ("string" to "名称或 id")),
            required = listOf("id"),
            function = { args ->
                val key = str(args, "id").ifBlank { str(args, "name") }
                WorkflowComposer.run(context, key)
            }
        ),
    )

    /**
     * Maps a user-given path to a canonical file inside the workspace, or throws. Every local file
     * tool calls it before touching the disk.
     */
    private fun resolvePath(raw: String): File {
        // A blank path means the workspace root itself.
        val cleaned = raw.trim().ifBlank { "." }
        // Absolute paths are accepted here but must still land inside the workspace after
        // canonicalisation below.
        val file = if (File(cleaned).isAbsolute) File(cleaned) else File(workspace, cleaned)
        // Canonicalising removes "." and ".." and resolves symbolic links. Example:
        // "../shared_prefs" becomes filesDir/shared_prefs and is rejected by the check below.
        val canonical = file.canonicalFile
        val workspaceCanonical = workspace.canonicalFile
        // Compare whole path components so that sibling folders sharing a name prefix are rejected
        check(canonical.toPath().startsWith(workspaceCanonical.toPath())) { "路径超出工作区" }
        // The canonical form is returned, so callers act on exactly the path that passed the
        // check.
        return canonical
    }

    /**
     * Matching is on the lowercased extension; a file with no extension has "" and is never
     * treated as an image.
     */
    private fun isImageFile(file: File): Boolean =
        file.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic")

    /**
     * Same extension rule as isImageFile, applied to audio types.
     */
    private fun isAudioFile(file: File): Boolean =
        file.extension.lowercase() in setOf("mp3", "wav", "ogg", "m4a", "aac", "webm", "flac")

    /**
     * orEmpty turns a missing value into "", so tools test arguments with isBlank and ifBlank
     * fallbacks instead of null checks.
     */
    private fun str(args: JsonObject, key: String): String = args.get(key).stringOrNull().orEmpty()

    /**
     * Thin constructor helper; required defaults to empty so optional-only tools can omit it.
     */
    private fun spec(
        name: String,
        description: String,
        properties: Map<String, Pair<String, String>>,
        required: List<String> = emptyList(),
        function: suspend (JsonObject) -> String
    ) = AgentToolSpec(name, description, properties, required, function)

    /** `am start` 一行转成应用内 Intent；失败时返回原因。 */
    private fun runAm(command: String): String {
        // Failures become the exception message, or a fixed text when the message is null, so the
        // terminal tool always has something to print.
        return runCatching { AmStart.run(context, command) }
            .getOrElse { it.message ?: "am start 失败" }
    }

    /** execute_intent 拼好的 am 行；失败时返回带工具名的原因。 */
    private fun runIntent(cmd: String): String {
        // Unlike runAm, the failure text names execute_intent, so the model can tell which tool
        // failed.
        return runCatching { AmStart.run(context, cmd) }
            .getOrElse { "execute_intent 失败: ${it.message}" }
    }

    /** 按应用名、包名或 `包名/Activity` 打开本机应用。 */
    private suspend fun openInApp(wanted: String): String {
        // A '/' means a component, launched through am start -n. Anything else is looked up by
        // name or package. The return inside the block exits openInApp directly, because
        // runCatching is inline.
        return runCatching {
            when {
                wanted.contains('/') -> AmStart.run(context, "am start -n $wanted")
                else -> {
                    val app = InstalledApps.find(context, wanted)
                        ?: return "本机没找到「$wanted」。先 list_installed_apps。"
                    // The launcher's returned text becomes the tool reply; an exception from it is
                    // caught and reported as "打开失败".
                    InstalledApps.launch(context, app)
                }
            }
        }.getOrElse { "打开失败: ${it.message}" }
    }

    /**
     * Returns null for "no filter" on blank, "all" or "全部". The Android test comes before the PC
     * test, so "Android" gives "android", "windows" gives "pc" through "win", and an unrecognised
     * value such as "ios" is passed on unchanged.
     */
    private fun normalizePlatform(raw: String): String? {
        val text = raw.trim().lowercase()
        if (text.isBlank() || text == "all" || text == "全部") return null
        return when {
            text.contains("android") || text.contains("安卓") || text == "apk" -> "android"
            text.contains("pc") || text.contains("电脑") || text.contains("win") -> "pc"
            else -> text
        }
    }

    /**
     * Input is trimmed and lowercased. Anything unmatched, including blank and "most-liked", falls
     * to MostLiked.
     */
    private fun parseHomeSection(raw: String): HomeSection =
        when (raw.trim().lowercase()) {
            "week-downloads", "周榜", "周下载" -> HomeSection.WeekDownloads
            "top-rated", "评分", "高分" -> HomeSection.TopRated
            "latest", "new", "最新" -> HomeSection.Latest
            else -> HomeSection.MostLiked
        }

    /**
     * Renders a numbered, pipe-separated list for the model, ending with an instruction to answer
     * only from these entries.
     */
    private fun formatSoftwarePage(
        title: String,
        items: List<SoftwareDisplayItem>,
        total: Int
    ): String {
        // The empty case explicitly tells the model not to invent software outside the library.
        if (items.isEmpty()) return "云岚资源库中没有找到结果（$title）。不要编造库外软件。"
        return buildString {
            // A positive total is shown as given; zero or a negative value falls back to the
            // number of items. Example: total 0 with 3 items shows 3.
            append("来源：云岚资源库 · $title · 共${total.takeIf { it > 0 } ?: items.size}条")
            appendLine()
            // Entries are numbered from 1 and always carry the id, so follow-up
            // get_software_detail calls have a valid id to use.
            items.forEachIndexed { index, item ->
                append("${index + 1}. ${item.name} | id=${item.id} | 平台=${item.platformLabel}")
                // Falls back to the single tag when the category is blank.
                val category = item.category.ifBlank { item.tag }
                append(" | 分类=$category")
                // Zero ratings, zero downloads and a blank size are omitted rather than printed as
                // empty fields.
                if (item.rating > 0f) append(" | 评分=${item.rating}")
                if (item.downloadCount > 0) append(" | 下载=${item.downloadCount}")
                if (item.packageSize.isNotBlank()) append(" | 大小=${item.packageSize}")
                // At most 6 tags per entry, to keep each line short.
                if (item.tags.isNotEmpty()) append(" | 标签=${item.tags.take(6).joinToString("、")}")
                // Uses the intro when the summary is blank, collapses whitespace so the entry
                // stays on one line, and cuts it to 80 characters.
                val summary = item.summary.ifBlank { item.intro }
                    .replace(Regex("\\s+"), " ")
                    .trim()
                if (summary.isNotBlank()) append(" | 简介=${summary.take(80)}")
                appendLine()
            }
            append("回答时只使用以上条目，并带上名称和平台。")
        }
    }

    /**
     * Worked example: "有没有类似开放世界的游戏" matches the phrase 开放世界. The remainder loses 有没有, 类似, 游戏 and
     * 的 as stopwords, leaving no pieces. Because the 12-character query is in range it is added
     * too, giving [开放世界, 有没有类似开放世界的游戏].
     */
    private fun extractSoftwareKeywords(query: String): List<String> {
        val normalized = query.lowercase()
            .replace(Regex("\\s+"), " ")
            .trim()
        // A blank query yields no keywords, and the caller then searches the raw query.
        if (normalized.isBlank()) return emptyList()
        // An insertion-ordered set drops duplicates and keeps phrase hits first, so take(8)
        // favours them.
        val keywords = linkedSetOf<String>()

        // 优先匹配功能短语，并从剩余文本中移除
        var remaining = normalized
        // Longest phrases first, so 类幸存者 is taken before 幸存者; removing the matched text from
        // remaining stops the shorter phrase from matching the same span again.
        SOFTWARE_FEATURE_PHRASES.sortedByDescending { it.length }.forEach { phrase ->
            if (remaining.contains(phrase)) {
                keywords += phrase
                remaining = remaining.replace(phrase, " ")
            }
        }

        // 保留由英文字母与数字组成的词，如品牌或专名
        Regex("[a-z0-9][a-z0-9+._-]{1,}").findAll(normalized).forEach { match ->
            val word = match.value
            // Runs on the full normalized text, not on remaining, so a term already found as a
            // phrase is matched again here but dropped by the set.
            if (word.length >= 2 && word !in SOFTWARE_SEARCH_STOPWORDS) keywords += word
        }

        // Longest stopwords first, so 一个 is removed whole before the single 个 would split it.
        SOFTWARE_SEARCH_STOPWORDS.sortedByDescending { it.length }.forEach { stop ->
            remaining = remaining.replace(stop, " ")
        }
        // Splits on whitespace, common punctuation and sentence particles; only pieces of 2 to 12
        // characters that are not stopwords are kept.
        remaining.split(Regex("[\\s/|,，、·•的了吗呢啊吧呀嘛]+"))
            .map { it.trim() }
            .filter { it.length in 2..12 && it !in SOFTWARE_SEARCH_STOPWORDS }
            .forEach { keywords += it }

        // A short query is also kept whole, after the other keywords, so an exact title can still
        // match.
        if (normalized.length in 2..12) keywords += normalized

        // At most 8 keywords, in insertion order.
        return keywords.take(8)
    }

    /**
     * Both lists are matched against lowercased text, so their entries are lowercase; a repeated
     * word in the stopword literal is harmless because setOf keeps one copy.
     */
    companion object {
        // 搜索降级用停用词：纯闲聊 / 意图词 / 代词——长度 ≥2 但不该作关键词打分的中文片段。
        // 典型如用户说「有没有类似开放世界那个的游戏，大概是什么玩法」，逐字重叠会命中「游戏/资源/那个…」导致
        // 空结果；用它把长段中文切碎后丢弃这类词，只留「开放世界」这类有辨识度的特征词 token 去打分。
        private val SOFTWARE_SEARCH_STOPWORDS = setOf(
            "那个", "这个", "一个", "一下", "一些", "类似", "好像", "好似", "那种", "这种", "可以", "有没有",
            "帮我", "帮忙", "找找", "寻找", "推荐", "什么", "怎么", "哪个", "哪些", "软件", "游戏", "资源",
            "下载", "萌宅", "社区", "里面", "比较", "像是", "玩法", "大概", "就是", "还是", "或者", "以及",
            "我想", "我要", "给我", "看看", "介绍", "之类", "有点", "非常", "特别",
            "帮我", "给我", "找", "搜索", "推荐", "软件", "工具", "一个", "个", "能", "可以", "有没有", "有个",
            "电脑", "安卓", "手机", "游戏", "应用", "app", "的", "地", "得", "了", "吗", "呢", "啊",
            "想", "要", "需要", "用", "做", "下载"
        )

        // 名词型玩法/题材特征词
        private val SOFTWARE_FEATURE_PHRASES = listOf(
            // 类型题材
            "开放世界", "二次元", "银河战士", "我的世界", "类幸存者", "自动射击", "第一人称", "第三人称",
            "类魂", "肉鸽", "幸存者", "塔防", "卡牌", "放置", "养成", "恋爱", "乙女", "百合", "沙盒",
            "像素", "恐怖", "解谜", "射击", "策略", "模拟", "经营", "回合", "即时", "音游", "格斗",
            "赛车", "独立", "休闲", "冒险", "动作", "生存", "建造", "种田", "美少女", "横版", "弹幕",
            "立绘", "剧情", "rpg", "fps", "galgame",
            // 工具类功能短语
            "画面翻转", "屏幕翻转", "屏幕旋转", "画面旋转", "方向锁定", "翻转屏幕",
            "镜像同屏", "远程控制", "触摸鼠标", "3d文件", "模型查看", "图片处理",
            "视频下载", "下载视频", "音视频转换", "音频转换", "文件加密",
            "多任务切换", "界面美化", "锁屏键", "震动反馈", "电量检测", "配置检测",
            "悬浮窗", "后台管理", "网络监测", "文件夹监控", "屏幕分辨率", "快捷方式",
            "进程管理", "剪贴板", "google play", "bilibili", "8bitdo"
        )
    }
}
