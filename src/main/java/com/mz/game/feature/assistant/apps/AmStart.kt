/*
 * Converts an `am start` or `cmd activity start` shell command into an Intent and starts it with
 * Context.startActivity, without running a shell. `run` calls `extract` to pick the command
 * segment, then `parse`, which tokenizes it, drops the command prefix and builds the Intent from
 * the options. `parse` picks the target in this order: an explicit component, then a package's
 * launch entry, then a bare action or data Intent. The object holds no state, so each call is
 * independent.
 */
package com.mz.game.feature.assistant.apps

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 执行 `am start …` 命令。
 *
 * 不真正运行 shell 的 am：把命令里的意图解析成 Intent，改用 [Context.startActivity]
 * 从应用内发起。
 */
object AmStart {

    /**
     * True exactly when `extract` finds a segment that starts with one of the accepted prefixes.
     */
    fun matches(command: String): Boolean = extract(command) != null

    /** 按 `&&`、`;`、`||` 拆分整行命令，返回第一段 `am start` / `cmd activity start` 片段。 */
    fun extract(command: String): String? {
        // A separator counts only where the text after it holds an even number of each quote kind.
        // For example, `cd x; am start -n a/.B && echo hi` gives the segments `cd x`, `am start -n
        // a/.B` and `echo hi`, and the second is returned. If no segment matches, the result is
        // null.
        val text = command.trim()
        // Only the first am start segment runs. A separator inside quotes does not split.
        return text.split(Regex("""\s*(?:&&|;|\|\|)\s*(?=(?:[^"]*"[^"]*")*[^"]*$)(?=(?:[^']*'[^']*')*[^']*$)"""))
            .map { it.trim() }
            .firstOrNull { seg ->
                seg.startsWith("am start") ||
                    seg.startsWith("am start-activity") ||
                    seg.startsWith("cmd activity start")
            }
    }

    fun run(context: Context, command: String): String {
        // Fails fast when no segment matches, so `parse` never sees unrelated commands.
        val mirror = extract(command) ?: throw IllegalStateException("不是 am start 命令")
        val intent = parse(context, mirror)
        // Starting an activity from a non-Activity Context requires a new task, so this flag is
        // always added on top of any parsed flags.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Any failure from startActivity is rethrown with its message. A hint about background
        // launch is appended only when that message mentions "Background" or "startActivity".
        val result = runCatching { context.startActivity(intent) }
        result.fold(
            onSuccess = {
                return "已启动（应用内 Intent，不走无权限的 shell am）\n$intent"
            },
            onFailure = { error ->
                throw IllegalStateException(
                    "am start 失败: ${error.message}" +
                        if (error.message.orEmpty().contains("Background", ignoreCase = true) ||
                            error.message.orEmpty().contains("startActivity", ignoreCase = true)
                        ) {
                            " 若助手在后台，请打开悬浮窗权限，或先回到助手界面再执行。"
                        } else {
                            ""
                        },
                )
            },
        )
    }

    /** 解析 `am start` 的实际参数（也接受已去掉 `am start` 前缀的片段）。 */
    fun parse(context: Context, command: String): Intent {
        var rest: List<String> = tokenize(command)

        // 跳过可选的 "am" / "cmd activity" / "start"
        if (rest.getOrNull(0) == "cmd" && rest.getOrNull(1) == "activity") {
            rest = rest.drop(2)
            if (rest.firstOrNull() == "start") rest = rest.drop(1)
        } else if (rest.getOrNull(0) == "am") {
            rest = rest.drop(1)
            if (rest.firstOrNull() == "start" || rest.firstOrNull() == "start-activity") {
                rest = rest.drop(1)
            }
        }

        val intent = Intent()
        var component: String? = null
        var packageName: String? = null
        var index = 0

        // Pre-increments `index`, so each option consumes its value and the loop's own `index++`
        // then moves past it. Past the end, it returns an empty string. For `-n a/.B`: `index` 0
        // reads `-n`, `next` returns `a/.B` at 1, and the loop moves on to 2.
        fun next(): String = rest.getOrNull(++index).orEmpty()

        while (index < rest.size) {
            val token = rest[index]
            when (token) {
                "-n" -> component = next()
                "-p" -> packageName = next()
                "-a" -> intent.action = next()
                "-d" -> intent.setDataAndType(Uri.parse(next()), intent.type)
                "-t" -> intent.setDataAndType(intent.data, next())
                "-c" -> intent.addCategory(next())
                "-f" -> intent.addFlags(parseFlags(next()))
                "--es" -> intent.putExtra(next(), next())
                "--ei" -> intent.putExtra(next(), next().toIntOrNull() ?: 0)
                "--ez" -> {
                    val key = next()
                    val value = next()
                    // Only "true" (in any case) or "1" gives true. Every other value gives false.
                    intent.putExtra(key, value.equals("true", ignoreCase = true) || value == "1")
                }
                "--eu" -> intent.putExtra(next(), android.net.Uri.parse(next()))
                "--activity-clear-top" -> intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                "--activity-single-top" -> intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                "--activity-new-task" -> intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                "--activity-clear-task" -> intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                "--activity-reset-task-if-needed" -> intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                "--grant-read-uri-permission" -> intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                "--grant-write-uri-permission" -> intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                "-W", "-R", "--wait", "-S", "--stop", "-P", "--display", "--windowingMode", "--user", "-D", "--debug" -> {
                    // shell 专用参数：应用内启动用不到，忽略
                    if (token == "--user" || token == "--display" || token == "--windowingMode" ||
                        token == "-R" || token == "-P"
                    ) {
                        // Only these take a value; the rest are standalone switches.
                        next() // 吃掉它们的参数值
                    }
                }
                else -> {
                    // 裸的 token：有时直接是 "包名/Activity" 或 包名
                    if (!token.startsWith("-") && component == null && token.contains('/')) {
                        // Only the first bare token containing '/' becomes the component, and only
                        // the first one containing '.' becomes the package. Any later bare tokens
                        // are ignored.
                        component = token
                    } else if (!token.startsWith("-") && packageName == null && token.contains('.')) {
                        packageName = token
                    }
                }
            }
            index++
        }

        // An explicit component takes priority, so a `-p` package is ignored once `-n` is given.
        component?.takeIf { it.isNotBlank() }?.let {
            intent.component = componentName(it)
            return intent
        }

        // Uses the package's launcher entry. When it names a class, that class is copied onto the
        // Intent built here, so parsed extras and flags are kept. The launcher action is used only
        // if `-a` was empty, and the launcher categories are added.
        packageName?.takeIf { it.isNotBlank() }?.let { pkg ->
            val launch = context.packageManager.getLaunchIntentForPackage(pkg)
                ?: throw IllegalStateException("包 $pkg 没有桌面入口，请用 -n 包名/Activity")
            val launchTarget = launch.component
            if (launchTarget != null) {
                intent.setClassName(pkg, launchTarget.className)
                intent.action = intent.action?.takeIf { it.isNotBlank() } ?: launch.action
                launch.categories?.forEach { category -> intent.addCategory(category) }
                return intent
            }
            // Without a component, the launch Intent is returned as it stands, and the options
            // parsed above are not used.
            return launch
        }

        // With no target, an implicit Intent needs at least an action or data.
        if (intent.action.isNullOrBlank() && intent.data == null) {
            throw IllegalStateException(
                "缺少 -n 组件、-p 包名或 -a/-d。例如：am start -n com.tencent.mm/.ui.LauncherUI",
            )
        }
        return intent
    }

    private fun componentName(raw: String): ComponentName {
        // Splits only at the first '/'. A class starting with '.' is relative to the package:
        // `com.x/.Main` becomes `com.x.Main`.
        val slash = raw.split('/', limit = 2)
        if (slash.size != 2) {
            throw IllegalStateException("组件格式应为 包名/Activity，收到 $raw")
        }
        val pkg = slash[0]
        val className = if (slash[1].startsWith(".")) pkg + slash[1] else slash[1]
        return ComponentName(pkg, className)
    }

    /**
     * Accepts hex with a `0x`/`0X` prefix, otherwise decimal. Input that fails to parse becomes 0,
     * which adds no flags.
     */
    private fun parseFlags(raw: String): Int {
        val trimmed = raw.trim()
        return if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
            trimmed.substring(2).toIntOrNull(16) ?: 0
        } else {
            trimmed.toIntOrNull() ?: 0
        }
    }

    /** 简单拆分空格，但尊重单双引号。 */
    private fun tokenize(s: String): MutableList<String> {
        val result = mutableListOf<String>()
        val buf = StringBuilder()
        var quote: Char? = null
        // `quoted` records that the current token had quotes, so `""` still produces an empty
        // token.
        var quoted = false
        // Quotes join adjacent text: `a"b c"d` gives the single token `ab cd`. An unclosed quote
        // runs to the end of the input.
        for (c in s) {
            when {
                quote != null -> {
                    // Quote characters are dropped and the other quote kind is kept literally. An
                    // empty "" yields an empty token.
                    if (c == quote) quote = null else buf.append(c)
                }
                c == '"' || c == '\'' -> {
                    quote = c
                    quoted = true
                }
                c.isWhitespace() -> {
                    if (buf.isNotEmpty() || quoted) {
                        result.add(buf.toString())
                        buf.clear()
                        quoted = false
                    }
                }
                else -> buf.append(c)
            }
        }
        // Flushes the last token, since the input need not end with whitespace.
        if (buf.isNotEmpty() || quoted) result.add(buf.toString())
        return result
    }
}
