/*
 * Builds a deduplicated, searchable list of phone apps and opens them. `list` fills one map keyed
 * by package name from three sources in order: launcher activities, all installed applications,
 * and, only when fewer than 12 packages were found and Shizuku is ready, the shell output of `pm
 * list packages -3`. `putApp` merges each sighting into that map. `list` then filters by the query
 * and sorts the result. `find` searches the output of `list`, and `launch` starts an app,
 * returning a user-facing message either way.
 */
package com.mz.game.feature.assistant.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.mz.game.feature.assistant.shizuku.AssistantShell
import com.mz.game.feature.assistant.shizuku.ShizukuBridge
import java.io.File
import java.util.LinkedHashMap

object InstalledApps {
    suspend fun list(context: Context, query: String = ""): List<PhoneApp> {
        val pm = context.packageManager
        // Keyed by package name, so each package is stored once however many sources report it.
        val found = LinkedHashMap<String, PhoneApp>()
        // Launcher apps first; they are always marked launchable.
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launcherApps = if (Build.VERSION.SDK_INT >= 33) {
            pm.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(launcherIntent, 0)
        }
        for (r in launcherApps) {
            // A missing activityInfo yields an empty name, which putApp discards.
            val packageName = r.activityInfo?.packageName.orEmpty()
            putApp(found, packageName, r.loadLabel(pm).toString(), launchable = true)
        }

        // Also include installed apps without launcher entries; failures here are ignored.
        runCatching {
            val installedApps = if (Build.VERSION.SDK_INT >= 33) {
                pm.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getInstalledApplications(0)
            }
            for (app in installedApps) {
                // An app counts as launchable only if the system can give it a launch intent.
                val launchable = pm.getLaunchIntentForPackage(app.packageName) != null
                putApp(found, app.packageName, pm.getApplicationLabel(app).toString(), launchable)
            }
        }

        // If fewer than 12 apps were found and Shizuku is ready, fall back to
        // shell `pm list packages -3`.
        if (found.size < 12 && ShizukuBridge.isReady()) {
            val cwd = File(context.filesDir, "ai_workspace")
            // Any shell failure becomes empty output, so this step then adds nothing.
            val out = runCatching { AssistantShell.exec(context, "pm list packages -3", cwd) }.getOrDefault("")
            out.lineSequence().forEach { line ->
                val pkg = line.trim().removePrefix("package:").trim()
                if (pkg.isNotBlank()) {
                    val label = runCatching {
                        val appInfo = if (Build.VERSION.SDK_INT >= 33) pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
                        else {
                            @Suppress("DEPRECATION")
                            pm.getApplicationInfo(pkg, 0)
                        }
                        pm.getApplicationLabel(appInfo).toString()
                    }.getOrDefault(pkg)
                    val launchable = pm.getLaunchIntentForPackage(pkg) != null
                    putApp(found, pkg, label, launchable)
                }
            }
        }

        val q = query.trim()
        return found.values
            .filter { q.isBlank() || it.label.contains(q, true) || it.packageName.contains(q, true) }
            .sortedWith(compareByDescending<PhoneApp> { it.launchable }.thenBy { it.label.lowercase() })
    }

    /**
     * The first sighting of a package wins, unless a later sighting is launchable and the stored
     * entry is not; blank labels fall back to the package name.
     */
    private fun putApp(target: LinkedHashMap<String, PhoneApp>, packageName: String, label: String, launchable: Boolean) {
        if (packageName.isBlank()) return
        val existing = target[packageName]
        if (existing == null) {
            target[packageName] = PhoneApp(label.ifBlank { packageName }, packageName, launchable)
        } else if (launchable && !existing.launchable) {
            // Keeps the earlier label when the newer one is blank.
            target[packageName] = existing.copy(label = label.ifBlank { existing.label }, launchable = true)
        }
    }

    suspend fun find(context: Context, name: String): PhoneApp? {
        val target = name.trim()
        if (target.isBlank()) return null
        val apps = list(context)
        // Exact matches on package or label take priority over substring matches, so "Maps" picks
        // an app named "Maps" before "Google Maps".
        return apps.firstOrNull { it.packageName.equals(target, true) || it.label.equals(target, true) }
            ?: apps.firstOrNull { it.label.contains(target, true) || it.packageName.contains(target, true) }
    }

    fun launch(context: Context, app: PhoneApp): String {
        val intent = context.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: return "「${app.label}」没有桌面入口，无法打开"
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        context.startActivity(intent)
        return "已打开 ${app.label} (${app.packageName})"
    }
}
