package com.mz.game.packguard

import android.content.Context
import android.content.pm.PackageManager
import kotlin.random.Random

/**
 * 改包记录：本机生成的新包名（同一台设备重复改包得到同一个包名，便于覆盖安装）、改包完成的时间，以及用户是否
 * 已拒绝卸载原包。
 */
object PackageGuardStore {
    const val ORIGINAL_PACKAGE = "com.mz.game"
    private const val PREFS = "mz_package_guard"
    private const val KEY_NEW_PACKAGE = "new_package"
    private const val KEY_CHANGED_AT = "changed_at"
    private const val KEY_UNINSTALL_DISMISSED = "uninstall_dismissed"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The package name the flow installs; made once, as "com.<6 letters>.<6 letters>". */
    fun newPackageName(context: Context): String {
        prefs(context).getString(KEY_NEW_PACKAGE, null)?.let { return it }
        fun word() = (1..6).map { 'a' + Random.nextInt(26) }.joinToString("")
        val name = "com.${word()}.${word()}"
        prefs(context).edit().putString(KEY_NEW_PACKAGE, name).apply()
        return name
    }

    /** Recorded once the changed APK was handed to the system installer. */
    fun recordChanged(context: Context, newPackage: String) {
        prefs(context).edit()
            .putString(KEY_NEW_PACKAGE, newPackage)
            .putLong(KEY_CHANGED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * True in the changed copy itself, and in the original once the flow handed a changed APK to the
     * installer and that package is installed.
     */
    fun isPackageAlreadyChanged(context: Context): Boolean {
        if (context.packageName != ORIGINAL_PACKAGE) return true
        if (prefs(context).getLong(KEY_CHANGED_AT, 0L) <= 0L) return false
        val changed = prefs(context).getString(KEY_NEW_PACKAGE, null) ?: return false
        return isInstalled(context, changed)
    }

    fun isInstalled(context: Context, packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    fun isUninstallDismissed(context: Context): Boolean = prefs(context).getBoolean(KEY_UNINSTALL_DISMISSED, false)

    fun dismissUninstall(context: Context) {
        prefs(context).edit().putBoolean(KEY_UNINSTALL_DISMISSED, true).apply()
    }
}
