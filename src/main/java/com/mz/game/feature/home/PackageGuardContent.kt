package com.mz.game.feature.home

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.packguard.PackageGuardStep
import com.mz.game.packguard.PackageGuardStore

/** The body of [PackageGuardProgressDialog]: current step, progress while running, log, close. */
@Composable
internal fun PackageGuardProgressContent(
    step: PackageGuardStep,
    logLines: List<String>,
    running: Boolean,
    onDismiss: () -> Unit,
) {
    Column(Modifier.padding(24.dp)) {
        Text("改包", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            step.toDisplayText(),
            style = MaterialTheme.typography.bodyMedium,
            color = if (step is PackageGuardStep.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(top = 12.dp),
        )
        if (running) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 12.dp))
        if (logLines.isNotEmpty()) {
            LazyColumn(Modifier.heightIn(max = 200.dp).padding(top = 12.dp)) {
                items(logLines) { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss, enabled = !running) { Text(if (running) "处理中…" else "关闭") }
        }
    }
}

/** The body of [UninstallOriginalPackageDialog]. */
@Composable
internal fun UninstallOriginalPackageContent(
    newPackage: String,
    originalPackage: String,
    onUninstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.padding(24.dp)) {
        Text("卸载原版应用", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "改包后的应用（$newPackage）已安装。是否卸载原版（$originalPackage）？两者的数据互不相通。",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 12.dp),
        )
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("暂不") }
            TextButton(onClick = onUninstall) { Text("卸载原版") }
        }
    }
}

/**
 * In the changed copy, while the original package is still installed and the offer was not
 * declined, offers to uninstall the original through the system uninstaller.
 */
@Composable
fun UninstallOriginalPackageGate(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val original = PackageGuardStore.ORIGINAL_PACKAGE
    var show by remember {
        mutableStateOf(
            context.packageName != original &&
                !PackageGuardStore.isUninstallDismissed(context) &&
                PackageGuardStore.isInstalled(context, original)
        )
    }
    if (!show) return
    Box(modifier) {
        UninstallOriginalPackageDialog(
            newPackage = context.packageName,
            originalPackage = original,
            onUninstall = {
                context.startActivity(
                    Intent(Intent.ACTION_DELETE, Uri.parse("package:$original")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                show = false
            },
            onDismiss = {
                PackageGuardStore.dismissUninstall(context)
                show = false
            },
        )
    }
}
