/*
 * Builds the assistant settings screen in Compose and keeps its controls in step with the
 * onboarding store and with a probed capability snapshot. Screen state lives in remembered
 * MutableState values, and most toggles write their state and the store in the same step. Grant
 * rows open system settings or runtime permission requests through activity-result launchers whose
 * callbacks only re-probe, so every grant is read back from the system rather than from a result.
 * Probing goes through refresh, which runs AssistantCapabilityProbe on the composition's coroutine
 * scope and then rereads the saved level, so caps stays null and a progress bar shows until the
 * first probe ends. The terminal and Shizuku installs run as coroutines that report through the
 * status and log text and re-probe when they finish, while the file-level helpers wrap state reads
 * and writes and bundle the same store-and-state steps for single controls.
 */
package com.mz.game.feature.assistant.capability

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mz.game.feature.assistant.floating.AssistantRuntimeService
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.lan.LanApiServer
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionChecker
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel
import com.mz.game.feature.assistant.onboarding.AiPersona
import com.mz.game.feature.assistant.onboarding.PersonaEditor
import com.mz.game.feature.assistant.onboarding.ToolCategory
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.feature.assistant.shizuku.ShizukuBridge
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.AssistantSectionTitle
import com.mz.game.feature.assistant.ui.AssistantShapes
import com.mz.game.feature.assistant.ui.AssistantStatusDot
import com.mz.game.feature.assistant.ui.assistantChipColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings screen for the assistant: permission level, system grants, tool policies,
 * voice and floating window options, the LAN HTTP API and the persona.
 */
@Composable
fun AssistantPermissionScreen(
    store: AiOnboardingStore,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // Tied to this composition, so leaving the screen cancels every probe and install launched on
    // it, since refresh, startTerminalInstall and probeShizuku all launch on this scope.
    val scope = rememberCoroutineScope()
    // The level the chips and card show; it becomes the saved level only when the apply button is
    // pressed. It starts equal to currentLevel, so the card first reads as in use.
    val selectedLevel = remember { mutableStateOf(store.permissionLevel()) }
    // Null until the first probe returns; while null the grant section shows a progress bar
    // instead, so the handlers that unwrap it with !! are only reachable once a snapshot exists.
    val caps = remember { mutableStateOf<AssistantCapabilities?>(null) }
    // Set only while the Shizuku install runs; it shows a refreshing line under the debugger rows
    // and disables the install-terminal button.
    val refreshing = remember { mutableStateOf(false) }
    // One message line shared by launch failures from open, install progress and install or
    // Shizuku results; it is shown only when not blank, so a failure without a message leaves
    // nothing visible.
    val statusText = remember { mutableStateOf("") }
    // Guards against a second install starting while one runs, and switches the terminal area from
    // the install button to the progress bar and log.
    val installing = remember { mutableStateOf(false) }
    // Holds only the latest line reported by the installer, because each progress callback
    // replaces the whole value.
    val installLog = remember { mutableStateOf("") }
    // Seeded with one entry for every ToolCategory, so each row of policy chips has a selected
    // chip from the start.
    val policies = remember {
        mutableStateOf(ToolCategory.entries.associateWith { store.toolPolicy(it) })
    }
    val persona = remember { mutableStateOf(store.persona()) }
    // The level actually in effect; refresh rereads it from the store after every probe, so it
    // follows the stored value even when the save happened elsewhere.
    val currentLevel = remember { mutableStateOf(store.permissionLevel()) }

    // The launcher callbacks, the resume observer, the refresh button and the apply button all go
    // through this one lambda, so each of them re-probes the same way.
    val refreshCapabilities: () -> Unit = {
        refresh(scope, context, store, caps, currentLevel)
    }

    // Keyed on Unit, so this runs on first composition only; later probes come from resume events,
    // launcher results and buttons.
    LaunchedEffect(Unit) {
        refreshCapabilities()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer moves with a new owner, and onDispose removes
    // it so a screen that has left composition is not re-probed.
    DisposableEffect(lifecycleOwner) {
        // Grants change outside the app, so re-check whenever the screen resumes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshCapabilities()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Used for every settings-page intent; the result code is ignored and the return only triggers
    // a re-probe, because the grant state is read from the system by the probe.
    val openSettings = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        refreshCapabilities()
    }
    // Which permissions were granted is learned from the next probe, not from the result map.
    val reqLocation = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshCapabilities() }
    // Shared by the runtime-permission requests in the system section; one launcher is enough
    // because each callback only re-probes.
    val reqMulti = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshCapabilities() }
    // Wake, phrase, new-chat and auto-float values are read from the store once, then each change
    // writes the state and the store together.
    val wakeOn = remember { mutableStateOf(store.wakeEnabled()) }
    val wakePhrase = remember { mutableStateOf(store.wakePhrase()) }
    val newChat = remember { mutableStateOf(store.wakeCreateNewChat()) }
    val autoFloat = remember { mutableStateOf(store.autoFloatOnBackground()) }
    // Used only below API 30, where storage is still a runtime permission.
    val reqStorage = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshCapabilities() }
    // A grant turns wake on once overlay permission is also held; otherwise overlay settings open
    // and the switch stays off. A denial leaves the switch off and stores nothing.
    val reqMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && !Settings.canDrawOverlays(context)) {
            // On return from overlay settings only a re-probe runs, so wake needs another tap on
            // the switch once overlay is granted.
            open(openSettings, statusText, AiPermissionChecker.overlayIntent(context))
        } else if (granted) {
            wakeOn.value = true
            store.setWakeEnabled(true)
            // The runtime service is started right after the flag is stored and shown as on.
            AssistantRuntimeService.start(context)
        }
    }

    // One vertically scrolling column holds every section in order: level picker, grants, tool
    // policies, voice and floating window, LAN API and persona.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        AssistantSectionTitle(
            "权限给予",
            "先点一档，再点「设为当前级别」才会生效。",
        )
        Spacer(Modifier.height(12.dp))
        // Horizontal scroll keeps every level chip reachable when they do not fit the width.
        Row(
            Modifier
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tapping a chip changes only the preview; nothing is saved and no probe runs.
            AiPermissionLevel.entries.forEach { level ->
                FilterChip(
                    selected = selectedLevel.value == level,
                    onClick = { selectedLevel.value = level },
                    label = { Text(level.shortName) },
                    colors = assistantChipColors(),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        AssistantGlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text(
                    selectedLevel.value.label,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    selectedLevel.value.description,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // Compares the preview with the level in effect; for example, with ADMIN saved and
                // DEBUGGER tapped, the card shows the not-current label in the muted color until
                // apply is pressed.
                Text(
                    if (currentLevel.value == selectedLevel.value) "当前使用中" else "未设为当前级别",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (currentLevel.value == selectedLevel.value)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Saves the previewed level, marks it current right away so the label flips without
        // waiting for the probe, then re-probes, since the probe takes the store as input and may
        // report different results for the new level.
        Button(
            modifier = Modifier
                .fillMaxWidth(),
            shape = AssistantShapes.pill,
            onClick = {
                AssistantPermissions.saveLevel(store, selectedLevel.value)
                currentLevel.value = selectedLevel.value
                refreshCapabilities()
            },
        ) { Text("设为当前级别") }

        Spacer(Modifier.height(16.dp))
        Text("权限级别", fontWeight = FontWeight.SemiBold)
        // Read once into a local so the smart cast to non-null holds for the whole grant section.
        val capSnapshot = caps.value
        if (capSnapshot == null) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // Only the rows for the previewed level appear, so grants can be given before the
            // level is applied.
            when (selectedLevel.value) {
                AiPermissionLevel.STANDARD ->
                    Text(
                        "基础权限见下方，无需额外系统授权。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 6.dp),
                    )
                AiPermissionLevel.ACCESSIBILITY ->
                    GrantRow(
                        "无障碍服务",
                        capSnapshot.accessibility,
                        if (capSnapshot.accessibility) "已授权" else "未授权",
                    ) { open(openSettings, statusText, AiPermissionChecker.accessibilityIntent()) }
                // The debugger level shows both the Shizuku row and the accessibility row used for
                // screen clicks.
                AiPermissionLevel.DEBUGGER -> {
                    GrantRow(
                        "Shizuku服务",
                        capSnapshot.shizukuGranted,
                        when {
                            // The first true case wins: a granted service reads as granted even
                            // though installed and running are also true, while installed but not
                            // running gives the not-running label.
                            capSnapshot.shizukuGranted -> "已授权"
                            capSnapshot.shizukuRunning -> "待授权"
                            capSnapshot.shizukuInstalled -> "未运行"
                            else -> "未安装"
                        },
                    ) { onShizukuClick(scope, context, caps, refreshing, statusText, store, currentLevel) }
                    GrantRow(
                        "无障碍服务（屏幕点击）",
                        capSnapshot.accessibility,
                        if (capSnapshot.accessibility) "已授权，可自动点击屏幕" else "未授权，点此项去系统里打开萌宅助手无障碍",
                    ) { open(openSettings, statusText, AiPermissionChecker.accessibilityIntent()) }
                    if (refreshing.value) {
                        Text(
                            "正在刷新",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 6.dp),
                        )
                    }
                }
                AiPermissionLevel.ADMIN ->
                    GrantRow(
                        "管理员权限",
                        capSnapshot.deviceAdmin,
                        if (capSnapshot.deviceAdmin) "已授权" else "未授权",
                    ) {
                        // A device-admin request: the extras name the receiver component to
                        // activate and the explanation text the system dialog shows.
                        val intent = Intent("android.app.action.ADD_DEVICE_ADMIN").apply {
                            putExtra(
                                "android.app.extra.DEVICE_ADMIN",
                                ComponentName(context, MzDeviceAdminReceiver::class.java),
                            )
                            putExtra(
                                "android.app.extra.ADD_EXPLANATION",
                                "用于管理员级别的系统管理能力",
                            )
                        }
                        open(openSettings, statusText, intent)
                    }
                // No action is passed, so the root row is display only and the card gets no click
                // handler.
                AiPermissionLevel.ROOT ->
                    GrantRow(
                        "Root访问权限",
                        capSnapshot.root,
                        if (capSnapshot.root) "已授权" else "设备未Root，无法获取Root权限",
                    )
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))

            Text("基础权限", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
            GrantRow("存储权限", capSnapshot.storage, if (capSnapshot.storage) "已授权" else "未授权") {
                // From API 30 all-files access is a special grant with its own settings page,
                // opened for this package through the package: URI; earlier versions request the
                // legacy read and write runtime permissions instead.
                if (Build.VERSION.SDK_INT >= 30) {
                    open(
                        openSettings,
                        statusText,
                        Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + context.packageName),
                        ),
                    )
                } else {
                    reqStorage.launch(
                        arrayOf(
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                        ),
                    )
                }
            }
            GrantRow("悬浮窗权限", capSnapshot.overlay, if (capSnapshot.overlay) "已授权" else "未授权") {
                open(openSettings, statusText, AiPermissionChecker.overlayIntent(context))
            }
            // The floating-window button and the auto-float switch appear only once the overlay
            // grant is reported as held.
            if (capSnapshot.overlay) {
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    onClick = {
                        FloatingChatLauncher.toggleWindow(context, true)
                    },
                ) { Text("打开悬浮窗") }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("离开 App 自动挂悬浮球", fontWeight = FontWeight.Medium)
                        Text(
                            "切到别的应用就出现悬浮球，回到萌宅自动收回",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The choice is stored immediately; nothing is started or stopped here.
                    Switch(
                        checked = autoFloat.value,
                        onCheckedChange = {
                            autoFloat.value = it
                            store.setAutoFloatOnBackground(it)
                        },
                    )
                }
            }
            GrantRow("电池优化豁免", capSnapshot.battery, if (capSnapshot.battery) "已授权" else "未授权") {
                open(openSettings, statusText, AiPermissionChecker.batteryIntent(context))
            }
            GrantRow("位置权限", capSnapshot.location, if (capSnapshot.location) "已授权" else "未授权") {
                // The permission list comes from AiPermissionChecker, and the result only triggers
                // a re-probe.
                reqLocation.launch(AiPermissionChecker.locationPermissions())
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))

            Text("系统权限", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 4.dp))
            Text(
                "下面这些是系统权限，点哪一项就去开哪一项。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            GrantRow("通知权限", capSnapshot.notifications, if (capSnapshot.notifications) "已授权" else "未授权") {
                // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions
                // get the notification settings page.
                if (Build.VERSION.SDK_INT >= 33) {
                    reqMulti.launch(arrayOf("android.permission.POST_NOTIFICATIONS"))
                } else {
                    open(openSettings, statusText, AiPermissionChecker.notificationSettingsIntent(context))
                }
            }
            GrantRow("麦克风权限", capSnapshot.microphone, if (capSnapshot.microphone) "已授权" else "未授权") {
                reqMulti.launch(arrayOf("android.permission.RECORD_AUDIO"))
            }
            GrantRow("相机权限", capSnapshot.camera, if (capSnapshot.camera) "已授权" else "未授权") {
                reqMulti.launch(arrayOf("android.permission.CAMERA"))
            }
            GrantRow("短信权限", capSnapshot.sms, if (capSnapshot.sms) "已授权" else "未授权") {
                reqMulti.launch(AiPermissionChecker.smsPermissions())
            }
            GrantRow("电话权限", capSnapshot.phone, if (capSnapshot.phone) "已授权" else "未授权") {
                reqMulti.launch(arrayOf("android.permission.CALL_PHONE"))
            }
            GrantRow("蓝牙权限", capSnapshot.bluetooth, if (capSnapshot.bluetooth) "已授权" else "未授权") {
                reqMulti.launch(AiPermissionChecker.bluetoothPermissions())
            }
            GrantRow("使用情况访问", capSnapshot.usageStats, if (capSnapshot.usageStats) "已授权" else "未授权") {
                open(openSettings, statusText, AiPermissionChecker.usageStatsIntent())
            }
            GrantRow("修改系统设置", capSnapshot.writeSettings, if (capSnapshot.writeSettings) "已授权" else "未授权") {
                open(openSettings, statusText, AiPermissionChecker.writeSettingsIntent(context))
            }
            GrantRow("精确闹钟", capSnapshot.exactAlarm, if (capSnapshot.exactAlarm) "已授权" else "未授权") {
                open(openSettings, statusText, AiPermissionChecker.exactAlarmIntent(context))
            }
            GrantRow("安装未知应用", capSnapshot.installPackages, if (capSnapshot.installPackages) "已授权" else "未授权") {
                open(openSettings, statusText, AiPermissionChecker.installPackagesIntent(context))
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // screenClick is whatever the probe reports for the current level, but tapping the row
            // opens accessibility settings in every case.
            GrantRow(
                "屏幕点击",
                capSnapshot.screenClick,
                if (capSnapshot.screenClick) "已授权，当前级别可自动点击" else "当前级别无法点击屏幕",
            ) {
                open(openSettings, statusText, AiPermissionChecker.accessibilityIntent())
            }
            GrantRow(
                "终端环境",
                capSnapshot.terminal,
                capSnapshot.terminalDetail,
            ) {
                // Reads caps.value at click time rather than the captured snapshot, so a probe
                // that finished after this composition decides between re-probing and installing.
                if (caps.value?.terminal == true) {
                    refreshCapabilities()
                } else {
                    // startTerminalInstall returns at once if an install is already running, so
                    // repeated taps do not start a second one.
                    startTerminalInstall(
                        scope,
                        installing,
                        installLog,
                        statusText,
                        context,
                        store,
                        caps,
                        currentLevel,
                    )
                }
            }
            // While installing, the progress bar and latest log line replace the install button;
            // the button comes back only if the next probe still reports no terminal.
            if (installing.value) {
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                )
                Text(
                    installLog.value,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            } else if (capSnapshot != null && !capSnapshot.terminal) {
                // Disabled while refreshing is set, which only the Shizuku install path does; it
                // calls the same install as the terminal row.
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    enabled = !refreshing.value,
                    onClick = {
                        startTerminalInstall(
                            scope,
                            installing,
                            installLog,
                            statusText,
                            context,
                            store,
                            caps,
                            currentLevel,
                        )
                    },
                ) { Text("安装终端") }
            }
        }
        // Sits outside the snapshot check, so it can be pressed while the first probe is still
        // pending.
        OutlinedButton(
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
            onClick = { refreshCapabilities() },
        ) { Text("刷新") }
        if (statusText.value.isNotBlank()) {
            Text(
                statusText.value,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        Spacer(Modifier.height(20.dp))
        Text("工具权限", fontWeight = FontWeight.SemiBold)
        Text(
            "允许 / 询问 / 禁止",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        ToolCategory.entries.forEach { cat ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(cat.label, modifier = Modifier.padding(end = 8.dp))
                // A chip tap assigns a new map built with plus rather than mutating the old one,
                // so the state sees a different value and recomposes; cat to p replaces only that
                // category's entry, and the store is written in the same tap.
                ToolPolicy.entries.forEach { p ->
                    FilterChip(
                        selected = policies.value[cat] == p,
                        onClick = {
                            policies.value = policies.value + (cat to p)
                            store.saveToolPolicy(cat, p)
                        },
                        label = { Text(p.label) },
                        modifier = Modifier.padding(end = 6.dp),
                        colors = assistantChipColors(),
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        Text("语音与悬浮窗", fontWeight = FontWeight.SemiBold)
        Text(
            "语音识别已内置端上 Sherpa 中文模型，不依赖系统「语言识别服务」，也无需再下载。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("后台唤醒", fontWeight = FontWeight.Medium)
                Text(
                    "听到「${wakePhrase.value}」后打开全屏语音",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Turning on checks the microphone first and the overlay second, and only with both
            // held sets and stores the flag. Turning off always takes the last branch and stores
            // false.
            Switch(
                checked = wakeOn.value,
                onCheckedChange = { on ->
                    if (on && ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO")
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The switch stays off for now. The reqMic callback turns wake on if the
                        // permission is granted and overlay is held.
                        reqMic.launch("android.permission.RECORD_AUDIO")
                    } else if (on && !Settings.canDrawOverlays(context)) {
                        // With overlay missing, the settings page opens and the switch stays off;
                        // only a re-probe runs on return.
                        open(openSettings, statusText, AiPermissionChecker.overlayIntent(context))
                    } else {
                        wakeOn.value = on
                        store.setWakeEnabled(on)
                    }
                },
            )
        }
        // The phrase is saved on every keystroke, so partial and blank text are stored as typed,
        // and the wake line above shows it at once.
        OutlinedTextField(
            value = wakePhrase.value,
            onValueChange = {
                wakePhrase.value = it
                store.saveWakePhrase(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("唤醒词") },
            singleLine = true,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("唤醒后新开对话", modifier = Modifier.weight(1f))
            Switch(
                checked = newChat.value,
                onCheckedChange = {
                    newChat.value = it
                    store.setWakeCreateNewChat(it)
                },
            )
        }
        Button(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            onClick = {
                FloatingChatLauncher.startVoice(context, fullScreen = true)
            },
        ) { Text("试一下全屏语音") }
        // Goes through open, so if no activity can handle the intent its error message appears in
        // the status line.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            onClick = {
                open(openSettings, statusText, FloatingChatLauncher.defaultAssistantSettings())
            },
        ) { Text("设为默认助手") }

        // Remembered inside the column; these are read from the store once, at first composition.
        val autoSpeak = remember { mutableStateOf(store.autoSpeakReplies()) }
        val continuous = remember { mutableStateOf(store.voiceContinuous()) }
        val injectScreen = remember { mutableStateOf(store.injectScreenContext()) }
        val recentOn = remember { mutableStateOf(store.injectRecentApps()) }
        val lanOn = remember { mutableStateOf(store.lanApiEnabled()) }
        // Kept as text so the field can hold partial or invalid input while it is being typed.
        val lanPort = remember { mutableStateOf(store.lanApiPort().toString()) }
        val lanToken = remember { mutableStateOf(store.lanApiToken()) }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("回复后自动朗读", fontWeight = FontWeight.Medium)
                Text(
                    "文字对话结束后用系统 TTS 读出来",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = autoSpeak.value,
                onCheckedChange = {
                    autoSpeak.value = it
                    store.setAutoSpeakReplies(it)
                },
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("连续语音对话", fontWeight = FontWeight.Medium)
                Text(
                    "语音悬浮窗：说完就发送，读完再听",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = continuous.value,
                onCheckedChange = {
                    continuous.value = it
                    store.setVoiceContinuous(it)
                },
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("发送前注入当前界面", fontWeight = FontWeight.Medium)
                Text(
                    "发给模型看当前别的 App 画面；助手自己的聊天界面不会贴进气泡。",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Switch(
                checked = injectScreen.value,
                onCheckedChange = {
                    injectScreen.value = it
                    store.setInjectScreenContext(it)
                },
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("发送前注入最近应用", fontWeight = FontWeight.Medium)
                Text(
                    "需要「使用情况访问」权限",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Turning on stores the flag and also opens usage-access settings, which the
            // recent-apps feature needs; turning off only stores.
            Switch(
                checked = recentOn.value,
                onCheckedChange = {
                    recentOn.value = it
                    store.setInjectRecentApps(it)
                    if (it) {
                        open(openSettings, statusText, AiPermissionChecker.usageStatsIntent())
                    }
                },
            )
        }

        Spacer(Modifier.height(20.dp))
        Text("局域网 HTTP API", fontWeight = FontWeight.SemiBold)
        Text(
            "默认关闭。打开后同一 Wi-Fi 下可用 Bearer Token 调聊天和工作流。只应在受信网络启用。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("启用局域网 API", modifier = Modifier.weight(1f))
            // The server is started or stopped in the same tap that stores the flag.
            Switch(
                checked = lanOn.value,
                onCheckedChange = {
                    lanOn.value = it
                    store.setLanApiEnabled(it)
                    if (it) LanApiServer.start(context) else LanApiServer.stop()
                },
            )
        }
        // Only text that parses as an Int is saved; for example, typing 8080 then 8080x saves 8080
        // and keeps it, while the field still shows 8080x.
        OutlinedTextField(
            value = lanPort.value,
            onValueChange = {
                lanPort.value = it
                it.toIntOrNull()?.let { port -> store.saveLanApiPort(port) }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("端口") },
            singleLine = true,
        )
        // Read during composition; a blank address falls back to a placeholder. The port shown
        // comes from the store, so it stays at the last valid value while the field holds invalid
        // text.
        val lanAddress = LanApiServer.lanAddress()
        Text(
            "地址 http://" + lanAddress.ifBlank { "本机IP" } + ":" + store.lanApiPort(),
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        Text(
            "Token：" + lanToken.value,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
        )
        // The store creates and keeps the new token; the value it returns replaces the one
        // displayed.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            onClick = { lanToken.value = store.rotateLanApiToken() },
        ) { Text("重新生成 Token") }

        Spacer(Modifier.height(20.dp))
        Text("AI 风格与身份", fontWeight = FontWeight.SemiBold)
        Text(
            "可随时改。改完后再发一句，它就会按新的设定跟你说话。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // Saving a persona updates the state, stores it and then calls onBack, so saving also
        // leaves this screen.
        PersonaEditor(persona.value) {
            persona.value = it
            store.savePersona(it)
            onBack()
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "云端 Token 由 VPS 配置，App 内无法查看或修改 API Key。",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Read and write wrappers over MutableState; each only gets or sets value and adds no checks.
 */
private fun currentLevel(state: MutableState<AiPermissionLevel>): AiPermissionLevel = state.value
private fun capabilitiesOf(state: MutableState<AssistantCapabilities?>): AssistantCapabilities? = state.value
private fun isProbing(state: MutableState<Boolean>): Boolean = state.value

/**
 * Declared internal, unlike its neighbours, so the rest of the module can call it.
 */
internal fun setProbing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isInstallingTerminal(state: MutableState<Boolean>): Boolean = state.value

private fun setInstallingTerminal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun installLogOf(state: MutableState<String>): String = state.value

private fun hintOf(state: MutableState<String>): String = state.value

private fun policiesOf(state: MutableState<Map<ToolCategory, ToolPolicy>>): Map<ToolCategory, ToolPolicy> = state.value

private fun personaOf(state: MutableState<AiPersona>): AiPersona = state.value

private fun isWakeEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setWakeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun messageOf(state: MutableState<String>): String = state.value

private fun isAssistantListening(state: MutableState<Boolean>): Boolean = state.value

private fun setAssistantListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAutoFloat(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoFloat(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Takes the snapshot in a coroutine on the given scope, then sets caps and the current level
 * together, rereading the level from the store so a save made before the call shows up.
 */
internal fun refresh(
    scope: CoroutineScope,
    context: Context,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    // launch returns at once; callers never wait for the snapshot.
    scope.launch {
        val snapshot = AssistantCapabilityProbe.snapshot(context, onboarding)
        setCapabilities(capabilities, snapshot)
        setCurrentLevel(currentLevel, onboarding.permissionLevel())
    }
}

/** 一键安装完整 Ubuntu 终端环境。 */
private fun startTerminalInstall(
    scope: CoroutineScope,
    installingTerminal: MutableState<Boolean>,
    installLog: MutableState<String>,
    hint: MutableState<String>,
    context: Context,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    // Re-entry guard: a call while the flag is set does nothing, so every outcome must clear the
    // flag, which the code after runCatching does.
    if (isInstallingTerminal(installingTerminal)) return
    setInstallingTerminal(installingTerminal, true)
    setInstallLog(installLog, "开始安装终端环境…")
    setHint(hint, "正在安装终端环境，请保持网络畅通")
    scope.launch {
        val ubuntu = UbuntuUserspace(context)
        // runCatching turns any failure into error, so the flag is cleared and a refresh runs
        // after both success and failure.
        val error = runCatching {
            // The install runs on the IO dispatcher, and each progress line replaces the log state
            // from there.
            withContext(Dispatchers.IO) {
                runTerminalInstall(ubuntu) { line -> setInstallLog(installLog, line) }
            }
        }.exceptionOrNull()
        setInstallingTerminal(installingTerminal, false)
        // An exception with message "timeout" gives the failure hint ending in that text; an
        // exception with a null message puts the word null into the template.
        setHint(hint, if (error == null) "终端环境已安装" else "安装失败: ${error.message}")
        // Re-probing updates the terminal row and decides whether the install button shows again.
        refresh(scope, context, onboarding, capabilities, currentLevel)
    }
}

/**
 * The same resume observer the screen builds inline, packaged as a DisposableEffectScope
 * extension; its return value must be the effect's last expression so that onDispose removes the
 * observer.
 */
private fun DisposableEffectScope.refreshOnResume(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    context: Context,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refresh(scope, context, onboarding, capabilities, currentLevel)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * Enabling stores the flag, updates the state and starts the runtime service; disabling shows the
 * microphone hint and clears the state but leaves the stored flag unchanged.
 */
private fun onWakeToggled(
    onboarding: AiOnboardingStore,
    context: Context,
    wakeEnabled: MutableState<Boolean>,
    hint: MutableState<String>,
    enabled: Boolean,
) {
    if (enabled) {
        onboarding.setWakeEnabled(true)
        setWakeEnabled(wakeEnabled, true)
        AssistantRuntimeService.start(context)
    } else {
        setHint(hint, "唤醒需要麦克风权限")
        setWakeEnabled(wakeEnabled, false)
    }
}

/**
 * Launches the intent; any exception, such as no activity handling it, goes into the hint instead
 * of leaving the click handler. A null message becomes empty text, which the screen hides.
 */
private fun open(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hint: MutableState<String>,
    intent: Intent,
) {
    runCatching { launcher.launch(intent) }.onFailure { setHint(hint, it.message.orEmpty()) }
}

/**
 * Writes the given level into whichever state is passed in.
 */
private fun onLevelSelected(level: AiPermissionLevel, currentLevel: MutableState<AiPermissionLevel>) {
    setLevel(currentLevel, level)
}

private fun selectedLevel(state: MutableState<AiPermissionLevel>): AiPermissionLevel = state.value

/**
 * Saves, marks current, announces with the level's label, then probes; refresh rereads the level
 * from the store, so the save has to come first or the probe would restore the old level.
 */
private fun onApplyLevel(
    onboarding: AiOnboardingStore,
    currentLevel: MutableState<AiPermissionLevel>,
    selectedLevel: MutableState<AiPermissionLevel>,
    hint: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    capabilities: MutableState<AssistantCapabilities?>,
) {
    onboarding.savePermissionLevel(selectedLevel(selectedLevel))
    setCurrentLevel(currentLevel, selectedLevel(selectedLevel))
    setHint(hint, "已将「${selectedLevel(selectedLevel).label}」设为当前级别")
    refresh(scope, context, onboarding, capabilities, currentLevel)
}

/**
 * Acts on the first missing step in install, run, grant order; when all three hold, no branch
 * matches and the tap does nothing. The !! requires a snapshot to exist already.
 */
private fun onShizukuClick(
    scope: CoroutineScope,
    context: Context,
    capabilities: MutableState<AssistantCapabilities?>,
    probing: MutableState<Boolean>,
    hint: MutableState<String>,
    onboarding: AiOnboardingStore,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    val snapshot = capabilitiesOf(capabilities)!!
    when {
        !snapshot.shizukuInstalled -> {
            // Set before the launch so the refreshing line and the disabled install button show at
            // once; probeShizuku clears it when it finishes.
            setProbing(probing, true)
            scope.launch {
                probeShizuku(context, hint, probing, scope, onboarding, capabilities, currentLevel)
            }
        }

        !snapshot.shizukuRunning -> ShizukuBridge.openManager(context)
        !snapshot.shizukuGranted -> {
            ShizukuBridge.requestPermission()
            // The probe runs right after the request is made and does not wait for the answer; a
            // later resume or launcher return probes again.
            refresh(scope, context, onboarding, capabilities, currentLevel)
        }
    }
}

/**
 * Same split as the screen's storage row: from API 30 (R) AiPermissionChecker's storage intent
 * opens, and earlier versions request the legacy read and write pair.
 */
private fun onStorageClick(
    context: Context,
    storageLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hint: MutableState<String>,
) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        open(settingsLauncher, hint, AiPermissionChecker.storageIntent(context))
    } else {
        storageLauncher.launch(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ),
        )
    }
}

private fun onAutoFloatChanged(
    onboarding: AiOnboardingStore,
    autoFloat: MutableState<Boolean>,
    enabled: Boolean,
) {
    setAutoFloat(autoFloat, enabled)
    onboarding.setAutoFloatOnBackground(enabled)
}

/**
 * Reads the level from the store: only ACCESSIBILITY, DEBUGGER and ADMIN open accessibility
 * settings, and any other level, such as STANDARD or ROOT, only gets a hint to raise it.
 */
private fun onAccessibilityClick(
    onboarding: AiOnboardingStore,
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hint: MutableState<String>,
) {
    when (onboarding.permissionLevel()) {
        AiPermissionLevel.ACCESSIBILITY,
        AiPermissionLevel.DEBUGGER,
        AiPermissionLevel.ADMIN,
        -> open(settingsLauncher, hint, AiPermissionChecker.accessibilityIntent())

        else -> setHint(hint, "请先把权限级别改成「无障碍权限」或更高")
    }
}

private fun onTerminalClick(
    capabilities: MutableState<AssistantCapabilities?>,
    installingTerminal: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    onboarding: AiOnboardingStore,
    currentLevel: MutableState<AiPermissionLevel>,
    installLog: MutableState<String>,
    hint: MutableState<String>,
) {
    // 终端未就绪：点击直接放行安装完整 Ubuntu 环境；已就绪或安装中则按普通能力处理。
    if (!capabilitiesOf(capabilities)!!.terminal && !isInstallingTerminal(installingTerminal)) {
        // Unwrapping caps with !! above means a snapshot must exist before this is called.
        startTerminalInstall(
            scope, installingTerminal, installLog, hint,
            context, onboarding, capabilities, currentLevel,
        )
    } else {
        refresh(scope, context, onboarding, capabilities, currentLevel)
    }
}

/**
 * Copies into a new mutable map before changing it, so the state receives a different instance and
 * recomposes, then stores the policy.
 */
private fun onToolPolicyChanged(
    onboarding: AiOnboardingStore,
    category: ToolCategory,
    policy: ToolPolicy,
    policies: MutableState<Map<ToolCategory, ToolPolicy>>,
) {
    val updated = policiesOf(policies).toMutableMap()
    updated[category] = policy
    setPolicies(policies, updated)
    onboarding.saveToolPolicy(category, policy)
}

/**
 * Turning off stores false, clears the state and syncs the service, then returns early. Turning on
 * asks for the microphone first, then overlay, and enables only with both held; a later grant does
 * not re-run this, so it has to be called again.
 */
private fun onMicToggled(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onboarding: AiOnboardingStore,
    hint: MutableState<String>,
    overlaySettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    wakeEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    if (!enabled) {
        onboarding.setWakeEnabled(false)
        setWakeEnabled(wakeEnabled, false)
        AssistantRuntimeService.sync(context)
        return
    }
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    when {
        !granted -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        !FloatingChatLauncher.canDrawOverlays(context) -> {
            // The hint is set before open; if the launch fails, open replaces it with the error
            // message.
            setHint(hint, "请先授予悬浮窗权限")
            open(overlaySettingsLauncher, hint, AiPermissionChecker.overlayIntent(context))
        }

        else -> {
            onboarding.setWakeEnabled(true)
            setWakeEnabled(wakeEnabled, true)
            AssistantRuntimeService.start(context)
        }
    }
}

/**
 * Setters for the screen's states; each is a plain assignment with no checks.
 */
private fun setInstallLog(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setHint(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLevel(state: MutableState<AiPermissionLevel>, value: AiPermissionLevel) {
    state.value = value
}

private fun setCurrentLevel(state: MutableState<AiPermissionLevel>, value: AiPermissionLevel) {
    state.value = value
}

private fun setCapabilities(state: MutableState<AssistantCapabilities?>, value: AssistantCapabilities) {
    state.value = value
}

private fun setPolicies(state: MutableState<Map<ToolCategory, ToolPolicy>>, value: Map<ToolCategory, ToolPolicy>) {
    state.value = value
}

private fun MutableState<Boolean>.writeWakeCreateNewChat(v: Boolean) { value = v }

/** 下载并解压终端环境，进度逐行交给 [onLine]。 */
private suspend fun runTerminalInstall(ubuntu: UbuntuUserspace, onLine: (String) -> Unit) {
    // Suspends until ubuntu.install finishes; each line reaches onLine on whatever thread install
    // calls its callback from.
    ubuntu.install { line -> onLine(line) }
}

/** 没装 Shizuku 时：取内置或官方安装包交给系统安装器，结果写进提示，再重新探测。 */
private suspend fun probeShizuku(
    context: Context,
    hint: MutableState<String>,
    probing: MutableState<Boolean>,
    scope: CoroutineScope,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    // Set first so progress text is visible while installBundled suspends.
    setHint(hint, "正在准备 Shizuku 安装包…")
    val result = ShizukuBridge.installBundled(context)
    // Result.fold picks one of the two messages, and the failure text carries the exception
    // message.
    setHint(
        hint,
        result.fold(
            onSuccess = { "已打开 Shizuku 安装，装好后启动它，再回到这里授权" },
            onFailure = { "Shizuku 安装失败: ${it.message}" },
        ),
    )
    // Cleared only after the final hint is set, then a re-probe updates the Shizuku row.
    setProbing(probing, false)
    refresh(scope, context, onboarding, capabilities, currentLevel)
}

/**
 * Keeps the field state and the stored phrase equal on every change.
 */
private fun onWakePhraseChanged(store: AiOnboardingStore, wakePhrase: MutableState<String>, v: String) {
    wakePhrase.writeWakePhrase(v)
    store.saveWakePhrase(v)
}

private fun onWakeCreateNewChatChanged(store: AiOnboardingStore, wakeNewChat: MutableState<Boolean>, v: Boolean) {
    wakeNewChat.writeWakeCreateNewChat(v)
    store.setWakeCreateNewChat(v)
}

/**
 * Per-setting read and write extensions; each only gets or sets value.
 */
private fun MutableState<Boolean>.readAutoSpeakReplies(): Boolean = value
private fun MutableState<Boolean>.writeAutoSpeakReplies(v: Boolean) { value = v }
private fun MutableState<Boolean>.readVoiceContinuous(): Boolean = value
private fun MutableState<Boolean>.writeVoiceContinuous(v: Boolean) { value = v }
private fun MutableState<Boolean>.readInjectScreenContext(): Boolean = value
private fun MutableState<Boolean>.writeInjectScreenContext(v: Boolean) { value = v }
private fun MutableState<Boolean>.readInjectRecentApps(): Boolean = value
private fun MutableState<Boolean>.writeInjectRecentApps(v: Boolean) { value = v }
private fun MutableState<Boolean>.readLanApiEnabled(): Boolean = value
private fun MutableState<Boolean>.writeLanApiEnabled(v: Boolean) { value = v }
private fun MutableState<String>.readPhraseInput(): String = value
private fun MutableState<String>.writePhraseInput(s: String) { value = s }
private fun MutableState<String>.readWakeTextDraft(): String = value
private fun MutableState<String>.writeWakeTextDraft(s: String) { value = s }
private fun MutableState<String>.writeWakePhrase(s: String) { value = s }
/**
 * These handlers pair one state write with one store write, with the state written first.
 */
private fun onAutoSpeakRepliesChanged(store: AiOnboardingStore, autoSpeak: MutableState<Boolean>, v: Boolean) {
    autoSpeak.writeAutoSpeakReplies(v)
    store.setAutoSpeakReplies(v)
}

private fun onVoiceContinuousChanged(store: AiOnboardingStore, continuous: MutableState<Boolean>, v: Boolean) {
    continuous.writeVoiceContinuous(v)
    store.setVoiceContinuous(v)
}

private fun onInjectScreenContextChanged(store: AiOnboardingStore, on: MutableState<Boolean>, v: Boolean) {
    on.writeInjectScreenContext(v)
    store.setInjectScreenContext(v)
}

/**
 * Any launch error from the usage-access page lands in pendingSetting, because open writes its
 * message there.
 */
private fun onInjectRecentAppsChanged(
    store: AiOnboardingStore,
    on: MutableState<Boolean>,
    usageLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    pendingSetting: MutableState<String>,
    v: Boolean
) {
    on.writeInjectRecentApps(v)
    store.setInjectRecentApps(v)
    // Recent-app context needs usage access, so send the user to grant it.
    if (v) {
        open(usageLauncher, pendingSetting, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }
}

private fun onLanApiEnabledChanged(
    store: AiOnboardingStore,
    context: android.content.Context,
    on: MutableState<Boolean>,
    v: Boolean
) {
    // After storing, enabling starts the runtime service and disabling syncs it; in both cases
    // sync is then called on the LAN server instance.
    on.writeLanApiEnabled(v)
    store.setLanApiEnabled(v)
    if (v) {
        AssistantRuntimeService.start(context)
    } else {
        AssistantRuntimeService.sync(context)
    }
    LanApiServer.get(context).sync()
}

private fun onPersonaSelected(
    store: AiOnboardingStore,
    refreshPost: () -> Unit,
    persona: MutableState<AiPersona>,
    selected: AiPersona
) {
    // refreshPost runs only after the save, so whatever it reads sees the new persona.
    persona.writePersona(selected)
    store.savePersona(selected)
    refreshPost()
}

@Composable
private fun GrantRow(
    title: String,
    ok: Boolean,
    hint: String,
    action: (() -> Unit)? = null
) {
    // The card is marked selected when the grant is held and gets action as its click handler,
    // which is null for display-only rows.
    AssistantGlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        selected = ok,
        onClick = action
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                Text(
                    hint,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The dot mirrors the same ok flag as the card's selected state.
            AssistantStatusDot(enabled = ok)
        }
    }
}

/**
 * Typed write extensions; each only assigns value.
 */
private fun MutableState<AiPermissionLevel>.writeAccessLevel(v: AiPermissionLevel) { value = v }
private fun MutableState<AssistantCapabilities>.writeCapabilities(v: AssistantCapabilities) { value = v }
private fun MutableState<Map<ToolCategory, ToolPolicy>>.writePolicies(v: Map<ToolCategory, ToolPolicy>) { value = v }
private fun MutableState<String>.writeSearchText(s: String) { value = s }
private fun MutableState<String>.writeNameText(s: String) { value = s }
private fun MutableState<AiPersona>.writePersona(v: AiPersona) { value = v }
private fun MutableState<AiPermissionLevel>.writePermissionLevel(v: AiPermissionLevel) { value = v }
