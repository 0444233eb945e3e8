/*
 * Lets the user choose which optional tool packs the assistant is offered, pick an APT mirror, and
 * search for and install packages, all in one Compose pane. Compose state variables hold the
 * mirror, query, results, busy flag and log text, and coroutines launched from
 * rememberCoroutineScope update them. Searching tries the local apt-cache output first and falls
 * back to downloading and parsing the mirror's gzipped Packages index. Mirror choice and tool-pack
 * choice are written to AiOnboardingStore when they change, so they survive the pane being
 * rebuilt. While busy is true, the fetch, search and install buttons are disabled.
 */
package com.mz.game.feature.assistant.packages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.runtime.ToolPacks
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.AssistantPaneColumn
import java.io.File
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Label and base-URL pairs shown as mirror chips; the network helpers append dists paths to the
 * URL, so it must not end with a slash.
 */
private val MIRRORS = listOf(
    AptMirror("清华大学", "https://mirrors.tuna.tsinghua.edu.cn/ubuntu"),
    AptMirror("中科大", "https://mirrors.ustc.edu.cn/ubuntu"),
    AptMirror("阿里云", "https://mirrors.aliyun.com/ubuntu"),
    AptMirror("官方", "http://archive.ubuntu.com/ubuntu")
)

@Composable
fun PackageInstallerPane(builtinTools: List<Pair<String, String>>, workspace: File) {
    val context = LocalContext.current
    val store = remember { AiOnboardingStore(context) }
    val scope = rememberCoroutineScope()
    // Starts from the stored mirror; if that URL matches no entry in MIRRORS, no chip shows as
    // selected until the user picks one.
    var mirrorUrl by remember { mutableStateOf(store.aptMirror()) }
    var query by remember { mutableStateOf("") }
    var releaseInfo by remember { mutableStateOf("尚未获取软件源。选择镜像后点「获取源」。") }
    var packages by remember { mutableStateOf<List<AptPackage>>(emptyList()) }
    // Replaced with a new collection on every toggle rather than mutated, so the reassignment
    // triggers recomposition.
    var selectedPacks by remember { mutableStateOf(store.enabledToolPacks()) }
    var busy by remember { mutableStateOf(false) }
    var log by remember { mutableStateOf("") }

    fun fetchSources() {
        busy = true
        // Saved before the request, so the choice persists even if the fetch fails.
        store.saveAptMirror(mirrorUrl)
        scope.launch {
            // Any HTTP or parse failure becomes the displayed text instead of escaping the
            // coroutine.
            releaseInfo = runCatching { fetchRelease(mirrorUrl) }.fold(
                onSuccess = { it },
                onFailure = { "获取失败: ${it.message}" }
            )
            // Re-runs the query against the new mirror's index only, skipping the local apt-cache
            // step, and uses the untrimmed query; failures quietly yield an empty list.
            if (query.isNotBlank()) {
                packages = runCatching { searchPackages(mirrorUrl, query) }.getOrElse { emptyList() }
            }
            busy = false
        }
    }

    // Local apt-cache first; falls back to the mirror's Packages index.
    fun search() {
        val q = query.trim()
        if (q.isEmpty()) return
        busy = true
        scope.launch {
            val local = withContext(Dispatchers.IO) { aptCacheSearch(context, q) }
            // Local results count only if some line has the "name - description" shape; otherwise
            // the mirror is tried.
            if (local.lineSequence().any { it.contains(" - ") }) {
                // Each line splits at its first " - ", e.g. "vim - Vi IMproved" gives name "vim"
                // and description "Vi IMproved"; local output has no version, so the version stays
                // empty.
                packages = local.lineSequence()
                    .filter { it.contains(" - ") }
                    .map { line ->
                        AptPackage(
                            name = line.substringBefore(" - ").trim(),
                            version = "",
                            description = line.substringAfter(" - ").trim()
                        )
                    }
                    .toList()
                log = "已用 apt-cache 搜索。"
                busy = false
                // Returns early so the mirror download is skipped when the local cache already
                // answered.
                return@launch
            }
            val fromMirror = runCatching { searchPackages(mirrorUrl, q) }.getOrElse {
                log = "源检索失败: ${it.message}"
                emptyList()
            }
            packages = fromMirror
            // An empty result with no error leaves the previous log text in place.
            if (packages.isNotEmpty()) log = "已从 $mirrorUrl 解析 Packages。"
            busy = false
        }
    }

    fun install(pkg: String) {
        busy = true
        scope.launch {
            // The log is overwritten with whatever installPackage returns, replacing any earlier
            // search message.
            log = withContext(Dispatchers.IO) { installPackage(context, pkg) }
            busy = false
        }
    }

    AssistantPaneColumn {
        Text("工具包（给模型看的列表）", fontWeight = FontWeight.SemiBold)
        Text(
            "萌宅软件库始终开着，不用在这里开。点屏幕、本机 App、SSH 等要打开对应包，或让助手 use_package。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(8.dp))
        // Lays the optional packs out three per row; seven packs, for example, give rows of 3, 3
        // and 1.
        ToolPacks.OPTIONAL.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                row.forEach { pack ->
                    FilterChip(
                        selected = pack.id in selectedPacks,
                        onClick = {
                            selectedPacks = if (pack.id in selectedPacks) {
                                selectedPacks - pack.id
                            } else {
                                selectedPacks + pack.id
                            }
                            store.saveEnabledToolPacks(selectedPacks)
                        },
                        label = { Text(pack.title) }
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("安装器与软件源", fontWeight = FontWeight.SemiBold)
        Text(
            "软件从这些镜像下载。点「获取源」看有哪些包；搜索会先查本机，没有再去网上找。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MIRRORS.forEach { m ->
                FilterChip(
                    selected = mirrorUrl == m.url,
                    onClick = { mirrorUrl = m.url },
                    label = {
                        Column {
                            Text(m.label, maxLines = 1)
                            // Drops the scheme and keeps 18 characters so each chip stays compact.
                            Text(m.url.removePrefix("https://").removePrefix("http://").take(18), maxLines = 1)
                        }
                    }
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { fetchSources() }, enabled = !busy) {
                Text("获取源")
            }
            Spacer(Modifier.padding(8.dp))
            Text(
                "安装通道: " + if (UbuntuUserspace(context).ready()) "终端环境已装好" else "未安装终端环境",
                style = MaterialTheme.typography.labelMedium
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(releaseInfo, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("搜索关键字（软件名或介绍）") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() })
        )
        Spacer(Modifier.height(8.dp))
        Button(onClick = { search() }, enabled = !busy && query.isNotBlank()) {
            Text("搜索安装")
        }
        if (busy) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(8.dp))
        packages.forEach { pkg ->
            AssistantGlassCard(modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)) {
                Column {
                    Text(pkg.name, fontWeight = FontWeight.SemiBold)
                    Text(
                        pkg.version.ifBlank { "—" } + "  " + pkg.description.take(160),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        TextButton(onClick = {
                            scope.launch {
                                // Does not set or check busy, so it can run alongside a fetch,
                                // search or install, and its output replaces the log.
                                log = withContext(Dispatchers.IO) { aptShow(context, pkg.name) }
                            }
                        }) { Text("查看简介") }
                        Button(onClick = { install(pkg.name) }, enabled = !busy) {
                            Text("安装")
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("内置工具包", fontWeight = FontWeight.SemiBold)
        builtinTools.forEach { (id, desc) ->
            AssistantGlassCard(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)) {
                Column(Modifier.padding(10.dp)) {
                    Text(id, fontWeight = FontWeight.SemiBold)
                    Text(desc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        if (log.isNotBlank()) {
            Text(
                log,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * Reads the Release file of a fixed suite from the mirror and returns a short summary; a non-2xx
 * status throws, and the caller turns that into message text.
 */
private suspend fun fetchRelease(mirror: String): String = withContext(Dispatchers.IO) {
    val url = "$mirror/dists/noble/Release"
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "MengzhaiAssistant/1.0")
        .build()
    RetrofitClient.sharedOkHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
        val body = response.body?.string().orEmpty()
        // Only the first matching header line is kept; a missing field becomes an empty line in
        // the summary.
        val origin = body.lineSequence().firstOrNull { it.startsWith("Origin:") }.orEmpty()
        val date = body.lineSequence().firstOrNull { it.startsWith("Date:") }.orEmpty()
        val arch = body.lineSequence().firstOrNull { it.startsWith("Architectures:") }.orEmpty()
        "已获取 $url\n$origin\n$date\n$arch"
    }
}

/**
 * Streams the gzipped Packages index for the main component and arm64 only, and returns at most 40
 * packages whose name or description contains the query.
 */
private suspend fun searchPackages(mirror: String, query: String): List<AptPackage> = withContext(Dispatchers.IO) {
    val url = "$mirror/dists/noble/main/binary-arm64/Packages.gz"
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "MengzhaiAssistant/1.0")
        .build()
    RetrofitClient.sharedOkHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
        val stream = response.body!!.byteStream()
        val needle = query.lowercase()
        var name = ""
        var version = ""
        var desc = ""
        val out = ArrayList<AptPackage>()
        // useLines closes the reader and the gzip stream under it; the outer use closes the
        // response.
        GZIPInputStream(stream).bufferedReader().useLines { lines ->
            for (line in lines) {
                when {
                    // A stanza's fields follow its Package line, so the previous stanza is judged
                    // only when the next one starts; then the fields are reset for the new
                    // package.
                    line.startsWith("Package: ") -> {
                        if (name.isNotBlank() && matches(name, desc, needle)) {
                            out.add(AptPackage(name, version, desc))
                            // Leaving the lambda stops reading the rest of the large index once 40
                            // matches are held.
                            if (out.size >= 40) return@useLines
                        }
                        name = line.removePrefix("Package: ").trim()
                        version = ""
                        desc = ""
                    }
                    line.startsWith("Version: ") -> version = line.removePrefix("Version: ").trim()
                    // Only the one-line synopsis is kept; continuation lines start with a space,
                    // match no branch and are ignored.
                    line.startsWith("Description: ") -> desc = line.removePrefix("Description: ").trim()
                    // A localized description fills in only when no description has been seen yet
                    // in this stanza; a later Description line still overwrites it.
                    line.startsWith("Description-zh") -> if (desc.isBlank()) desc = line.substringAfter(": ").trim()
                }
            }
        }
        // Handles the last stanza, which no following Package line triggers. The size check
        // prevents a duplicate: after the early exit at 40, name still holds the package that was
        // just added, so adding it again is blocked.
        if (name.isNotBlank() && matches(name, desc, needle) && out.size < 40) {
            out.add(AptPackage(name, version, desc))
        }
        out
    }
}

/**
 * Case-insensitive substring test on either field; a package whose name is "python3" matches the
 * needle "pyth".
 */
private fun matches(name: String, description: String, needle: String): Boolean {
    return name.contains(needle, ignoreCase = true) || description.contains(needle, ignoreCase = true)
}

/**
 * Wraps the value in single quotes for a POSIX shell and turns each embedded quote into the
 * sequence '\'' ; for example it's becomes 'it'\''s'.
 */
fun shellQuote(value: String): String = "'${value.replace("'", "'\\''")}'"
