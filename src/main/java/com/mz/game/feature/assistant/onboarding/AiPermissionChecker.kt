package com.mz.game.feature.assistant.onboarding

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 系统授权的实况与去授权的入口：[snapshot] 读当前各项是否已给，其余函数给出对应的
 * 系统设置页 Intent 或运行时权限列表。
 */
object AiPermissionChecker {

    /** 读取当前各项系统授权。 */
    fun snapshot(context: Context): BasicPermissionState {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        val storage = if (Build.VERSION.SDK_INT >= 30) {
            Environment.isExternalStorageManager()
        } else {
            granted(Manifest.permission.READ_EXTERNAL_STORAGE) && granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        val power = context.getSystemService(PowerManager::class.java)
        val alarms = context.getSystemService(AlarmManager::class.java)
        return BasicPermissionState(
            storage = storage,
            overlay = Settings.canDrawOverlays(context),
            battery = power?.isIgnoringBatteryOptimizations(context.packageName) == true,
            location = granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
                granted(Manifest.permission.ACCESS_COARSE_LOCATION),
            notifications = NotificationManagerCompat.from(context).areNotificationsEnabled(),
            microphone = granted(Manifest.permission.RECORD_AUDIO),
            camera = granted(Manifest.permission.CAMERA),
            sms = smsPermissions().all { granted(it) },
            phone = granted(Manifest.permission.CALL_PHONE),
            bluetooth = bluetoothPermissions().all { granted(it) },
            usageStats = usageStatsAllowed(context),
            writeSettings = Settings.System.canWrite(context),
            exactAlarm = Build.VERSION.SDK_INT < 31 || alarms?.canScheduleExactAlarms() == true,
            installPackages = Build.VERSION.SDK_INT < 26 || context.packageManager.canRequestPackageInstalls(),
        )
    }

    private fun usageStatsAllowed(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        val mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun packageUri(context: Context): Uri = Uri.parse("package:" + context.packageName)

    /** 悬浮窗（显示在其他应用上层）。 */
    fun overlayIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context))

    /** 电池优化豁免。 */
    fun batteryIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context))

    /** 使用情况访问。 */
    fun usageStatsIntent(): Intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    /** 修改系统设置。 */
    fun writeSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri(context))

    /** 精确闹钟（Android 12 起单独授权；更早的系统打开应用详情）。 */
    fun exactAlarmIntent(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= 31) {
            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(context))
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))
        }

    /** 安装未知应用。 */
    fun installPackagesIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri(context))

    /** 本应用的通知设置。 */
    fun notificationSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

    /** 无障碍设置。 */
    fun accessibilityIntent(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

    /** 所有文件访问（Android 11 起）。 */
    fun storageIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context))

    fun locationPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun smsPermissions(): Array<String> =
        arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS)

    /** Android 12 起蓝牙要运行时授权；更早的系统安装即有，列表为空。 */
    fun bluetoothPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            emptyArray()
        }
}
