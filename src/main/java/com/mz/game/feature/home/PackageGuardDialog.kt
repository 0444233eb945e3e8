/*
 * Shows package-rewrite progress and an uninstall prompt as Compose dialogs, each wrapped in a
 * rounded, elevated Surface, and turns each PackageGuardStep into a Chinese status line. The
 * progress dialog can be dismissed only once running is false, and clicking outside never closes
 * either dialog. Two mappers cover the same steps with slightly different wording: Log shows its
 * message as is, and Failed adds a prefix to its message.
 */
package com.mz.game.feature.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.mz.game.packguard.PackageGuardStep

@Composable
fun PackageGuardProgressDialog(
    step: PackageGuardStep,
    logLines: List<String>,
    running: Boolean,
    onDismiss: () -> Unit,
) {
    // The request guard and dismissOnBackPress = !running together keep the dialog open while work
    // runs, so progress cannot be hidden midway.
    Dialog(
        onDismissRequest = { if (!running) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !running, dismissOnClickOutside = false),
    ) {
        Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
            PackageGuardProgressContent(
                step = step,
                logLines = logLines,
                running = running,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
fun UninstallOriginalPackageDialog(
    newPackage: String,
    originalPackage: String = "com.mz.game",
    onUninstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the progress dialog, a back press or dismiss request here always closes it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    ) {
        Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
            UninstallOriginalPackageContent(
                newPackage = newPackage,
                originalPackage = originalPackage,
                onUninstall = onUninstall,
                onDismiss = onDismiss,
            )
        }
    }
}

fun packageGuardStepMessage(step: PackageGuardStep): String =
    when (step) {
        PackageGuardStep.Preparing -> "检查安装权限与签名证书"
        PackageGuardStep.Extracting -> "读取原安装包"
        is PackageGuardStep.Patching ->
            step.currentFile?.let { "正在处理 $it…" } ?: "替换包名为 ${step.newPackage}"
        PackageGuardStep.Repacking -> "打包签名"
        PackageGuardStep.Signing -> "正在签名…"
        PackageGuardStep.Installing -> "正在拉起系统安装"
        PackageGuardStep.Completed -> "改包完成，请完成系统安装"
        is PackageGuardStep.Log -> step.message
        is PackageGuardStep.Failed -> "失败：${step.message}"
    }

internal fun PackageGuardStep.toDisplayText(): String =
    when (this) {
        PackageGuardStep.Preparing -> "正在检查安装权限与签名证书…"
        PackageGuardStep.Extracting -> "正在读取原安装包…"
        is PackageGuardStep.Patching ->
            currentFile?.let { "正在处理 $it → $newPackage" } ?: "正在替换包名为 $newPackage…"
        PackageGuardStep.Repacking -> "正在打包签名…"
        PackageGuardStep.Signing -> "正在签名…"
        PackageGuardStep.Installing -> "正在拉起系统安装…"
        PackageGuardStep.Completed -> "改包完成，请在系统界面完成安装"
        is PackageGuardStep.Log -> message
        is PackageGuardStep.Failed -> "失败：$message"
    }
