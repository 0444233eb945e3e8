/*
 * Sorts agent tools into named packs and builds the part of the system prompt that says which
 * packs are on. `of` maps a tool name to a pack id. `describe` uses `of` to list the tools that
 * belong to one pack. `promptSection` lists only the `OPTIONAL` packs whose id is in the active
 * set, and `defaultEnabledIds` supplies the starting set. `CORE` and `SOFTWARE` have no `OPTIONAL`
 * entry, so `promptSection` never lists either of them.
 */
package com.mz.game.feature.assistant.runtime

/**
 * 工具包：按功能把工具分包，可选包由模型用 use_package 按需开启。
 */
object ToolPacks {

    /**
     * Besides its listed tools, `CORE` also receives every name that matches no rule in `of`.
     */
    const val CORE = "core"
    const val APPS = "apps"
    /**
     * Tools map to this pack, but with no `OPTIONAL` entry `describe` shows the bare id and an
     * empty hint.
     */
    const val SOFTWARE = "software"
    const val FILES = "files"
    const val WEB = "web"
    const val SCREEN = "screen"
    const val BROWSER = "browser"
    const val SHELL = "shell"
    const val LINUX = "linux"
    const val SSH = "ssh"
    const val GRAPH = "graph"
    const val VOICE = "voice"

    /**
     * 可选工具包。
     * [hint] 会写进 system prompt，供模型判断要不要开这个包。
     * [enabledByDefault] 为 true 的包默认开启。
     */
    data class Pack(
        val id: String,
        val title: String,
        val hint: String,
        val enabledByDefault: Boolean = false
    )

    /**
     * List order sets the order of packs in `promptSection`. Four packs start enabled: files,
     * apps, screen and graph.
     */
    val OPTIONAL: List<Pack> = listOf(
        Pack(FILES, "文件", "读写、搜索工作区里的文件", enabledByDefault = true),
        Pack(WEB, "网页", "上网、打开链接", enabledByDefault = false),
        Pack(APPS, "本机应用", "列出、打开手机上的 App", enabledByDefault = true),
        Pack(SCREEN, "屏幕操作", "看屏幕、帮你点", enabledByDefault = true),
        Pack(BROWSER, "浏览器", "在内置网页里点、打字、翻页", enabledByDefault = false),
        Pack(SHELL, "终端", "跑命令、开会话", enabledByDefault = false),
        Pack(LINUX, "电脑命令", "装软件、跑脚本这类", enabledByDefault = false),
        Pack(SSH, "远程电脑", "连到另一台机器上干活", enabledByDefault = false),
        Pack(GRAPH, "记忆网", "把人和事连起来记住", enabledByDefault = true),
        Pack(VOICE, "朗读", "把回复读出来", enabledByDefault = false),
    )

    /** 默认开启的可选包 id。 */
    fun defaultEnabledIds(): Set<String> = OPTIONAL.filter { it.enabledByDefault }.map { it.id }.toSet()

    /** 把包系统说明和当前开启的包拼进 system prompt。 */
    fun promptSection(active: Set<String>): String = buildString {
        append("包系统：\n")
        append("- 一些额外功能通过包提供\n")
        append("- 要使用尚未激活的包，调用 use_package 并传入 name 参数\n")
        append("- 只要本次聊天中该包曾出现过 use_package，就视为该包已激活\n\n")

        // Active ids that have no `OPTIONAL` entry, such as `core`, are dropped here. An empty or
        // unmatched set produces the no-packs line.
        val optional = OPTIONAL.filter { it.id in active }
        if (optional.isEmpty()) {
            append("当前没有可用的包。\n")
        } else {
            append("Available packages:\n")
            optional.forEach { append("- ${it.id} : ${it.hint}\n") }
            append("\n已启用包的工具已经在本次请求的 tools 里，直接 function call。\n")
        }
    }.trim()

    /** 描述一个包：标题、提示和属于它的工具名。 */
    fun describe(id: String, tools: List<AgentToolSpec>): String {
        // For an unknown id, `pack` is null, so the header falls back to the id followed by an
        // empty hint.
        val pack = OPTIONAL.firstOrNull { it.id == id }
        // Tool names keep the order of `tools`. For example, `describe("shell", specs)` lists
        // `execute_shell` before `close_terminal_session` if `specs` does.
        val names = tools.filter { of(it.name) == id }.joinToString("、") { it.name }
        return "${pack?.title ?: id}：${pack?.hint ?: ""}\n工具：$names"
    }

    /**
     * 工具→包映射。开包入口、设备信息、工作流、浮窗和基础记忆工具，
     * 以及未知工具，都归入 CORE。
     */
    fun of(name: String): String = when {
        // Branches are tried top to bottom and the first match wins. For example, `memory_graph_x`
        // hits the `memory_graph` prefix and becomes `GRAPH`, while `memory_list` falls to `CORE`.
        name == "use_package" || name == "device_info" -> CORE
        name == "read_file" || name == "write_file" || name == "delete_file" ||
                name == "list_files" || name == "search_files" -> FILES
        name == "http_request" || name == "open_url" || name == "visit_web" -> WEB
        name == "list_installed_apps" || name == "open_app" || name == "execute_intent" -> APPS
        name == "create_workflow" || name == "list_workflows" ||
                name == "run_workflow" || name == "delete_workflow" -> CORE
        name == "list_software_categories" || name == "search_software" ||
                name == "get_software_detail" || name == "browse_software" -> SOFTWARE
        // This is a prefix test, so any name starting with `ui_` maps to `SCREEN`.
        name.startsWith("ui_") -> SCREEN
        name.startsWith("browser_") -> BROWSER
        name == "execute_shell" || name == "create_terminal_session" ||
                name == "execute_in_terminal_session" || name == "close_terminal_session" -> SHELL
        name == "ubuntu_exec" -> LINUX
        name.startsWith("ssh_") -> SSH
        name == "open_floating_window" -> CORE
        name.startsWith("memory_graph") -> GRAPH
        name == "memory_list" || name == "memory_upsert" -> CORE
        name == "speak_text" -> VOICE
        else -> CORE
    }
}
