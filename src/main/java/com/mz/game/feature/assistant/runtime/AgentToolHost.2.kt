package com.mz.game.feature.assistant.runtime

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.AiMemoryUpsertRequest
import com.mz.game.data.repository.AiRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.assistant.apps.AmStart
import com.mz.game.feature.assistant.apps.InstalledApps
import com.mz.game.feature.assistant.automation.UiAutomation
import com.mz.game.feature.assistant.browser.BrowserAgent
import com.mz.game.feature.assistant.capability.AssistantCapabilityProbe
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.media.ImageUnderstand
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.shizuku.AssistantShell
import com.mz.game.feature.assistant.shizuku.ShizukuBridge
import com.mz.game.feature.assistant.voice.AssistantTts
import com.mz.game.feature.assistant.workflow.WorkflowComposer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

// Holds the assistant's workspace and session state and builds the tools the model can call.
class AgentToolHost(
    private val context: Context,
    private val repository: AiRepository
) {
    private val workspace: File = File(context.filesDir, "ai_workspace").apply { mkdirs() }
    private val terminals = ConcurrentHashMap<String, Process>()
    private val softwareRepository = SoftwareRepository()
    private val onboarding = AiOnboardingStore(context)
    private val graph = MemoryGraphStore(repository)
    private val sessionPacks = CopyOnWriteArraySet<String>()

    val tools: List<AgentToolSpec> = listOf(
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
                    val body = it.body?.string().orEmpty()
                    val text = body
                        .replace(Regex("<script[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
                        .replace(Regex("<style[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
                        .replace(Regex("<[^>]+>"), " ")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .take(10_000)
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
                    appendLine("brand=${Build.BRAND}")
                    appendLine("model=${Build.MODEL}")
                    appendLine("sdk=${Build.VERSION.SDK_INT}")
                    appendLine("release=${Build.VERSION.RELEASE}")
                    appendLine("package=${context.packageName}")
                    appendLine("workspace=${workspace.absolutePath}")
                    appendLine("permission_level=${onboarding.permissionLevel().name}")
                    appendLine("permission_label=${onboarding.permissionLevel().label}")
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
                    appendLine("本机应用 ${apps.size} 个（含桌面入口优先）：")
                    apps.take(80).forEach { app ->
                        append(app.label)
                        append("\t")
                        append(app.packageName)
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
                    append("am start")
                    if (str(args, "component").isNotBlank()) append(" -n ").append(str(args, "component"))
                    if (str(args, "action").isNotBlank()) append(" -a ").append(str(args, "action"))
                    if (str(args, "data").isNotBlank()) append(" -d ").append(str(args, "data"))
                    if (str(args, "package").isNotBlank()) append(" -p ").append(str(args, "package"))
                }
                withContext(Dispatchers.Main) {
                    runAm(line)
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
                    val id = UUID.randomUUID().toString().take(8)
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
                    withContext(Dispatchers.Main) { runAm(command) }
                } else {
                    val process = terminals[str(args, "session_id")] ?: return@spec "会话不存在"
                    process.outputStream.write((command + "\n").toByteArray(Charsets.UTF_8))
                    process.outputStream.flush()
                    // Collect whatever output arrives within about 1.2 seconds.
                    val deadline = System.currentTimeMillis() + 1200
                    val sb = StringBuilder()
                    val buf = ByteArray(1024)
                    while (System.currentTimeMillis() < deadline) {
                        val n = process.inputStream.available()
                        if (n <= 0) {
                            Thread.sleep(80)
                            continue
                        }
                        val len = process.inputStream.read(buf, 0, minOf(buf.size, n))
                        if (len > 0) sb.append(String(buf, 0, len, Charsets.UTF_8))
                        if (sb.length >= 8000) break
                    }
                    if (sb.isBlank()) "已发送（暂无输出）" else sb.toString().take(8000)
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
                    val platform = normalizePlatform(str(args, "platform"))
                    val phrases = extractSoftwareKeywords(query)
                    val search = phrases.joinToString(" ").ifBlank { query }
                    val result = softwareRepository.fetchSoftwareList(null, platform, search, 15, 0)
                    result.exceptionOrNull()?.let { return@spec "搜索失败: ${it.message}" }
                    val page = result.getOrThrow()
                    val extra = if (page.items.size < 5 && search != query) {
                        softwareRepository.fetchSoftwareList(null, platform, query, 10, 0)
                            .getOrNull()?.items.orEmpty()
                    } else emptyList()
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
                    return@spec "读取失败: ${it.message}。请先 search_software 拿到库内 id。"
                }
                val item = result.getOrThrow()
                buildString {
                    appendLine("id=${item.id}")
                    appendLine("名称=${item.name}")
                    appendLine("平台=${item.platformLabel}")
                    appendLine("分类=${item.category}")
                    appendLine("评分=${item.rating}（${item.ratingCount}人）")
                    appendLine("下载=${item.downloadCount}")
                    appendLine("大小=${item.packageSize}")
                    appendLine("标签=${item.tags.joinToString("、")}")
                    appendLine("上传者=${item.uploaderName.ifBlank { item.uploaderUsername }}")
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
        spec(
            name = "ui_dump",
            description = "说明当前 UI 自动化与 Shizuku 状态",
            properties = emptyMap(),
            function = {
                buildString {
                    appendLine("权限级别=${onboarding.permissionLevel().label}")
                    appendLine("Shizuku安装=${ShizukuBridge.isInstalled(context)}")
                    appendLine("Shizuku运行=${ShizukuBridge.isRunning()}")
                    appendLine("Shizuku授权=${ShizukuBridge.hasPermission()}")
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
                    nodeId = str(args, "id").takeIf { it.isNotBlank() }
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
        )
    )

    companion object
}
