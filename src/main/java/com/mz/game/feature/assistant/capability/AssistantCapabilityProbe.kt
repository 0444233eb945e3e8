/*
 * Builds a fresh report of what the assistant can do by combining runtime permission checks,
 * system-service queries and a shell probe. snapshot runs on the IO dispatcher and collects
 * permission flags from AiPermissionChecker, accessibility, device-admin, root and Shizuku state.
 * It then maps the stored permission level to whether screen clicks are usable. The terminal row
 * comes from probeTerminal, which runs a command inside UbuntuUserspace and looks for a marker in
 * its output.
 */
package com.mz.game.feature.assistant.capability

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionChecker
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel
import com.mz.game.feature.assistant.shizuku.ShizukuBridge

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes what the assistant can actually do right now at the stored permission level.
 */
object AssistantCapabilityProbe {

    /**
     * Runs on Dispatchers.IO because the checks touch files and system services and may execute a
     * shell command; every call re-reads all state and caches nothing.
     */
    suspend fun snapshot(
        context: Context,
        store: AiOnboardingStore,
    ): AssistantCapabilities = withContext(Dispatchers.IO) {
        val perms = AiPermissionChecker.snapshot(context)
        val current = store.permissionLevel()
        val a11y = isAccessibilityEnabled(context)
        val admin = isDeviceAdmin(context)
        val root = isRootAvailable()
        val shizukuGranted = ShizukuBridge.hasPermission()

        // screenClick depends on the stored level, not only on what is granted: with level ADMIN,
        // admin active and accessibility off, the result is false, and STANDARD gives false even
        // when accessibility is on. The when is an expression over the enum, so a new level needs
        // a branch here to compile.
        val levelActive = when (current) {
            AiPermissionLevel.STANDARD -> false
            AiPermissionLevel.ROOT -> root
            AiPermissionLevel.DEBUGGER -> a11y
            AiPermissionLevel.ADMIN -> admin && a11y
            AiPermissionLevel.ACCESSIBILITY -> a11y
        }

        // probeTerminal runs a command only when the userspace is ready, so this step can take
        // longer than the others.
        val terminal = probeTerminal(context, store)

        AssistantCapabilities(
            level = current,
            storage = perms.storage,
            overlay = perms.overlay,
            battery = perms.battery,
            location = perms.location,
            notifications = perms.notifications,
            microphone = perms.microphone,
            camera = perms.camera,
            sms = perms.sms,
            phone = perms.phone,
            bluetooth = perms.bluetooth,
            usageStats = perms.usageStats,
            writeSettings = perms.writeSettings,
            exactAlarm = perms.exactAlarm,
            installPackages = perms.installPackages,
            accessibility = a11y,
            shizukuInstalled = ShizukuBridge.isInstalled(context),
            shizukuRunning = ShizukuBridge.isRunning(),
            shizukuGranted = shizukuGranted,
            deviceAdmin = admin,
            root = root,
            screenClick = levelActive,
            terminal = terminal.ok,
            terminalDetail = terminal.detail,
        )
    }

    /**
     * Checks three sources and returns on the first hit: an enabled service whose component
     * matches this app's assistant service, any enabled service whose id contains the package
     * name, and finally the raw secure setting.
     */
    fun isAccessibilityEnabled(context: Context): Boolean {
        val mgr = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        val ours = ComponentName(context, MzAssistantAccessibilityService::class.java).flattenToString()
        val enabled = mgr.getEnabledAccessibilityServiceList(
            android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_GENERIC,
        )
        // A null resolveInfo or serviceInfo makes the left side null, which never equals ours, so
        // such entries are skipped.
        if (enabled.any { it.resolveInfo?.serviceInfo?.let { s -> ComponentName(s.packageName, s.name).flattenToString() } == ours }) return true
        if (enabled.any { it.id.contains(context.packageName) }) return true
        // orEmpty turns an unset setting into an empty string, so contains returns false instead
        // of failing on null.
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        return raw.contains(ours)
    }

    fun isDeviceAdmin(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // True only while MzDeviceAdminReceiver is an active device admin.
        return dpm.isAdminActive(ComponentName(context, MzDeviceAdminReceiver::class.java))
    }

    /**
     * Only checks whether an su file exists at one of three fixed paths; nothing is executed.
     */
    fun isRootAvailable(): Boolean = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
    ).any { File(it).exists() }

    /**
     * Returns a not-ready row without running anything when the userspace is missing; otherwise ok
     * requires the echoed marker in the output, and the failure detail keeps at most the first 200
     * characters.
     */
    internal suspend fun probeTerminal(context: Context, store: AiOnboardingStore): CapabilityRow {
        val userspace = UbuntuUserspace(context)
        if (!userspace.ready()) return CapabilityRow("终端环境", false, "还没装。点这里下载终端环境，装好才能跑电脑命令")
        // A failed probe becomes the output text, so it is reported as a broken install below.
        val out = runCatching {
            userspace.exec("echo mz-ok && command -v apt-get && uname -a")
        }.getOrElse { "探测失败: ${it.message}" }
        val ok = out.contains("mz-ok")
        return CapabilityRow("终端环境", ok, if (ok) "已装好" else "已经下好但有点问题：${out.take(200)}")
    }
}
