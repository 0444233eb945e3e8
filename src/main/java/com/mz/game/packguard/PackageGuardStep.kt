package com.mz.game.packguard

/** 改包流程的步骤，按顺序推进；[Log] 与 [Failed] 携带一行文字。 */
sealed class PackageGuardStep {
    data object Preparing : PackageGuardStep()
    data object Extracting : PackageGuardStep()
    /** [currentFile] is the APK entry being copied, null while the manifest itself is patched. */
    data class Patching(val newPackage: String, val currentFile: String? = null) : PackageGuardStep()
    data object Repacking : PackageGuardStep()
    data object Signing : PackageGuardStep()
    data object Installing : PackageGuardStep()
    data object Completed : PackageGuardStep()
    data class Log(val message: String) : PackageGuardStep()
    data class Failed(val message: String) : PackageGuardStep()
}
