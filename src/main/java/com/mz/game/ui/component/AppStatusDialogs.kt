/*
 * Shows the app's blocking and informational dialogs on top of one shared animated scaffold:
 * disabled app, forced and optional update, announcement and emergency route switch. Each public
 * composable turns its arguments into labels and two dismissal flags, then hands a content lambda
 * to AnimatedM3DialogScaffold. The scaffold opens a full-screen platform Dialog, draws its own
 * black scrim and animates scale and alpha in on first composition. It passes a requestDismiss
 * callback into the content. Dialogs that ignore that callback disappear only when the caller
 * stops composing them.
 */
package com.mz.game.ui.component

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch

/** 轻量原生 Dialog 包装 + 淡入/缩放动画，内容由 M3 Surface 承载。 */
private val DialogShape = RoundedCornerShape(28.dp)
private val DialogContentPadding = 24.dp
private val DialogButtonSpacing = 12.dp
/**
 * Damping 0.5 is underdamped, so the scale animation from 0.95 overshoots 1 slightly before it
 * settles.
 */
internal val DialogSpring = spring<Float>(
    dampingRatio = 0.5f,
    stiffness = 400f
)
/**
 * Damping 1 is critically damped and the stiffness is high, so a value driven by this spec reaches
 * its target quickly with no overshoot.
 */
internal val ScrimSpring = spring<Float>(
    dampingRatio = 1f,
    stiffness = 1500f
)

/**
 * Blur radius in pixels, applied only on Android 12 and later.
 */
private const val BLUR_BEHIND_RADIUS = 48
/**
 * Upper bound on scrim opacity; the animated scrim value is multiplied by it.
 */
private const val SCRIM_ALPHA = 0.42f
@Composable
fun SoftwareDisabledDialog(reason: String, onExit: () -> Unit) {
    // Back press and scrim taps are both disabled, so the content's requestDismiss is the only way
    // to reach onExit.
    AnimatedM3DialogScaffold(
        onDismiss = onExit,
        dismissOnScrimClick = false,
        dismissOnBackPress = false,
    ) { requestDismiss ->
        M3DialogSurface {
            // The content call returns a composable lambda, which is invoked at once inside the
            // surface.
            SoftwareDisabledDialogContent(reason = reason, requestDismiss = requestDismiss)()
        }
    }
}

/** 版本更新提示：返回键与点击遮罩均不会关闭 */
@Composable
fun VersionUpdateDialog(
    currentVersion: String,
    targetVersion: String,
    updateContent: String,
    updateLink: String,
) {
    val context = LocalContext.current
    // Remembered so the empty callback keeps one identity across recompositions and does not
    // re-key the scaffold's remembered lambdas.
    val noop = remember { {} }
    // Every dismissal path is off and requestDismiss is discarded, so this dialog stays until the
    // caller removes it from composition.
    AnimatedM3DialogScaffold(
        onDismiss = noop,
        dismissOnScrimClick = false,
        dismissOnBackPress = false,
    ) { _ ->
        M3DialogSurface {
            VersionUpdateDialogContent(
                currentVersion = currentVersion,
                targetVersion = targetVersion,
                updateContent = updateContent,
                context = context,
                updateLink = updateLink,
            )()
        }
    }
}

/** 可选更新提示：可通过返回键或点击遮罩关闭 */
@Composable
fun OptionalVersionUpdateDialog(
    currentVersion: String,
    latestVersion: String,
    updateContent: String,
    updateLink: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Back press and scrim taps both go through requestDismiss, so they reach onDismiss by the
    // same path as a close action in the content.
    AnimatedM3DialogScaffold(
        onDismiss = onDismiss,
        dismissOnScrimClick = true,
        dismissOnBackPress = true,
    ) { requestDismiss ->
        M3DialogSurface {
            OptionalVersionUpdateDialogContent(
                currentVersion = currentVersion,
                latestVersion = latestVersion,
                updateContent = updateContent,
                context = context,
                updateLink = updateLink,
                requestDismiss = requestDismiss,
            )()
        }
    }
}

/** 公告弹窗：forceShow 时不可通过返回键或点击遮罩关闭 */
@Composable
fun AppAnnouncementDialog(
    title: String,
    content: String,
    forceShow: Boolean,
    link: String,
    linkHint: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // A blank or whitespace-only title falls back to the default heading, and a blank link hides
    // the link.
    val displayTitle = title.ifBlank { "公告" }
    val showLink = link.isNotBlank()
    // With forceShow true, closing is left to the content, which receives both forceShow and
    // requestDismiss.
    AnimatedM3DialogScaffold(
        onDismiss = onDismiss,
        dismissOnScrimClick = !forceShow,
        dismissOnBackPress = !forceShow,
    ) { requestDismiss ->
        M3DialogSurface {
            AppAnnouncementContent(
                displayTitle = displayTitle,
                content = content,
                showLink = showLink,
                linkHint = linkHint,
                context = context,
                link = link,
                forceShow = forceShow,
                onRequestDismiss = requestDismiss,
            )
        }
    }
}

@Composable
fun EmergencyDomainDialog(
    mode: EmergencyDomainDialogMode,
    reasonLabel: String,
    switching: Boolean,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
) {
    // Initial offers switch or cancel, and RetryNext offers keep probing or go back; the primary
    // label changes to a progress text while switching.
    val title = when (mode) {
        EmergencyDomainDialogMode.Initial -> "线路异常"
        EmergencyDomainDialogMode.RetryNext -> "当前线路不可用"
    }
    val body = when (mode) {
        EmergencyDomainDialogMode.Initial ->
            "主站连接失败（$reasonLabel），是否切换路线？"
        EmergencyDomainDialogMode.RetryNext ->
            "当前路线连接失败（$reasonLabel）。可返回原连接，或继续尝试下一路线。"
    }
    val primaryLabel = when (mode) {
        EmergencyDomainDialogMode.Initial -> if (switching) "切换中..." else "切换路线"
        EmergencyDomainDialogMode.RetryNext -> if (switching) "探测中..." else "继续切换"
    }
    val secondaryLabel = when (mode) {
        EmergencyDomainDialogMode.Initial -> "取消"
        EmergencyDomainDialogMode.RetryNext -> "返回原连接"
    }
    // 切换进行中时忽略关闭请求
    val scaffoldDismiss = remember(switching, onSecondaryAction) {
        { if (!switching) onSecondaryAction() }
    }
    // Scrim taps never dismiss here, and back is disabled while switching; scaffoldDismiss repeats
    // that check. The content gets the raw actions rather than requestDismiss.
    AnimatedM3DialogScaffold(
        onDismiss = scaffoldDismiss,
        dismissOnScrimClick = false,
        dismissOnBackPress = !switching,
    ) { _ ->
        M3DialogSurface {
            EmergencyDomainContent(
                title = title,
                body = body,
                switching = switching,
                onPrimaryAction = onPrimaryAction,
                onSecondaryAction = onSecondaryAction,
                primaryLabel = primaryLabel,
                secondaryLabel = secondaryLabel,
            )
        }
    }
}

@Composable
private fun AnimatedM3DialogScaffold(
    onDismiss: () -> Unit,
    dismissOnScrimClick: Boolean,
    dismissOnBackPress: Boolean,
    content: @Composable (requestDismiss: () -> Unit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Content starts at 95% size and fully transparent, and the scrim starts fully transparent.
    // All three values are remembered so they survive recomposition.
    val scale = remember { Animatable(0.95f) }
    val contentAlpha = remember { Animatable(0f) }
    val scrimAlpha = remember { Animatable(0f) }

    // Keyed on Unit, so the entry animation runs once when the scaffold enters composition. Both
    // fades run as child coroutines alongside the scale spring.
    LaunchedEffect(Unit) {
        launch { fadeInScrim(scrimAlpha) }
        launch { fadeInContent(contentAlpha) }
        scale.animateTo(targetValue = 1f, animationSpec = DialogSpring)
    }

    // The keys cover every captured value, so a new onDismiss from the caller produces a new
    // callback instead of a stale one.
    val requestDismiss = remember(scope, scale, onDismiss, scrimAlpha, contentAlpha) {
        {
            // onDismiss is not called here. It is handed to dismissDialog, launched in the
            // scaffold's scope.
            scope.launch { dismissDialog(scope, scale, scrimAlpha, contentAlpha, onDismiss) }
            Unit
        }
    }

    // Platform outside-click dismissal is off because the scrim Box handles taps itself. Default
    // width is off so the Box can fill the window.
    Dialog(
        onDismissRequest = remember(requestDismiss, dismissOnBackPress) {
            { if (dismissOnBackPress) requestDismiss() }
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Removes the window's own dim and, on Android 12 and later, blurs what lies behind the
        // dialog window.
        DialogWindowBlurEffect()
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(0f)
                    .graphicsLayer {
                        // Example: with scrimAlpha at 0.5 the scrim draws black at 0.21 opacity;
                        // at 1 it reaches 0.42.
                        alpha = scrimAlpha.value * SCRIM_ALPHA
                    }
                    .background(Color.Black)
                    .then(
                        if (dismissOnScrimClick) {
                            Modifier.clickable { requestDismiss() }
                        } else {
                            Modifier
                        },
                    ),
            )
            // Drawn above the scrim. The horizontal padding keeps the full-width surface away from
            // the screen edges.
            Box(
                modifier = Modifier
                    .zIndex(1f)
                    .padding(horizontal = DialogContentPadding)
                    .graphicsLayer {
                        // Scale and alpha are read inside graphicsLayer, so each animation frame
                        // updates the layer without recomposing the content.
                        scaleX = scale.value
                        scaleY = scale.value
                        alpha = contentAlpha.value
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                content(requestDismiss)
            }
        }
    }
}

@Composable
private fun M3DialogSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Fills the width the scaffold leaves after its padding, and the same padding is applied again
    // inside around the content.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = DialogShape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier.padding(DialogContentPadding),
        ) {
            content()
        }
    }
}

@Composable
internal fun DialogActions(content: @Composable () -> Unit) {
    // Stacks the given content vertically with a fixed gap between items.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DialogButtonSpacing),
    ) {
        content()
    }
}

/**
 * Body text style for dialog content: bodyMedium with the line height raised to 24sp.
 */
@Composable
internal fun dialogBodyStyle(): TextStyle =
    MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp)

internal fun openExternalUrl(context: Context, rawUrl: String) {
    val url = rawUrl.trim()
    if (url.isEmpty()) {
        Toast.makeText(context, "暂未配置更新链接", Toast.LENGTH_SHORT).show()
        return
    }
    val normalized = when {
        url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true) -> url
        else -> "https://$url"
    }
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalized)).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        // Needed so the activity can be started from a context that is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(context, "无法打开链接，请检查更新地址", Toast.LENGTH_SHORT).show()
    }
}

@Composable
private fun DialogWindowBlurEffect() {
    val view = LocalView.current
    LaunchedEffect(view) {
        // The composable view's parent provides the dialog window; without one the effect does
        // nothing.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window ?: return@LaunchedEffect
        // Zero dim leaves all darkening to the animated composable scrim.
        dialogWindow.setDimAmount(0f)
        // FLAG_BLUR_BEHIND together with blurBehindRadius needs API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            dialogWindow.attributes = dialogWindow.attributes.apply {
                blurBehindRadius = BLUR_BEHIND_RADIUS
            }
        }
    }
}
