package com.mz.game.packguard

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 改包：复制本应用安装包，改写清单中的包名并清除 testOnly / debuggable，重新打包、签名，交给系统安装器。
 * Progress goes to [step] and one line per step to [log]; [running] is cleared at the end, whether
 * the flow completed or failed.
 */
suspend fun runPackageGuard(
    context: Context,
    log: MutableState<List<String>?>,
    step: MutableState<PackageGuardStep?>,
    running: MutableState<Boolean>,
) {
    fun report(next: PackageGuardStep, line: String? = null) {
        step.value = next
        val text = line ?: (next as? PackageGuardStep.Log)?.message
        if (text != null) log.value = log.value.orEmpty() + text
    }
    try {
        withContext(Dispatchers.IO) {
            report(PackageGuardStep.Preparing, "检查安装权限与签名证书")
            InstallPermissionHelper.ensureInstallPermission(context).getOrThrow()
            val work = File(context.cacheDir, "packguard").apply { deleteRecursively(); mkdirs() }
            val keyDir = File(context.filesDir, "packguard_key")
            val newPackage = PackageGuardStore.newPackageName(context)

            report(PackageGuardStep.Extracting, "读取原安装包")
            val original = File(work, "original.apk")
            File(context.applicationInfo.sourceDir).copyTo(original, overwrite = true)
            val manifest = ManifestInspector.readManifestFromApk(original)
            ManifestInspector.assertParseable(manifest)
            val oldPackage = ManifestInspector.readPackageName(manifest) ?: error("无法读取原包名")
            if (ManifestInspector.containsQueries(manifest)) report(PackageGuardStep.Log("清单含 <queries> 声明，已保留"))

            report(PackageGuardStep.Patching(newPackage), "替换包名 $oldPackage → $newPackage")
            val patchedManifest = File(work, "AndroidManifest.xml")
            patchedManifest.writeBytes(ManifestPackageRenamer.rename(manifest, oldPackage, newPackage))
            if (ManifestInstallFlagsFixer.disableInstallBlockingFlags(patchedManifest)) {
                report(PackageGuardStep.Log("已清除 testOnly / debuggable 标记"))
            }
            val patched = patchedManifest.readBytes()
            ManifestInspector.assertParseable(patched)
            check(ManifestInspector.readPackageName(patched) == newPackage) { "包名替换失败" }

            report(PackageGuardStep.Repacking, "重新打包")
            val unsigned = File(work, "unsigned.apk")
            ZipInputStream(original.inputStream().buffered()).use { zipIn ->
                ZipOutputStream(unsigned.outputStream().buffered()).use { zipOut ->
                    while (true) {
                        val entry = zipIn.nextEntry ?: break
                        // The old signature goes; the new one is made by the signer.
                        if (entry.name.startsWith("META-INF/") && !entry.isDirectory &&
                            OLD_SIGNATURE.any { entry.name.endsWith(it, ignoreCase = true) }
                        ) continue
                        report(PackageGuardStep.Patching(newPackage, entry.name))
                        if (entry.name == "AndroidManifest.xml") {
                            ApkZipHelper.writeFileEntry(zipOut, entry.name, patchedManifest, entry)
                        } else {
                            ApkZipHelper.copyEntry(zipIn, zipOut, entry)
                        }
                    }
                }
            }

            report(PackageGuardStep.Signing, "签名")
            val signed = File(work, "$newPackage.apk")
            PackageGuardSigner.sign(keyDir, unsigned, signed)

            report(PackageGuardStep.Installing, "拉起系统安装")
            val installable = InstallPermissionHelper.exportInstallableCopy(context, signed)
            InstallPermissionHelper.installApk(context, installable).getOrThrow()
            PackageGuardStore.recordChanged(context, newPackage)
            report(PackageGuardStep.Completed, "改包完成：$newPackage")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        report(PackageGuardStep.Failed(e.message ?: "改包失败"), "失败：${e.message ?: "改包失败"}")
    } finally {
        running.value = false
    }
}

/** Signature files of the original APK (v1 scheme), left out of the repacked one. */
private val OLD_SIGNATURE = listOf(".SF", ".RSA", ".DSA", ".EC", "MANIFEST.MF")
