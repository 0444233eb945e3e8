/*
 * Renders the floating assistant overlay in one of three FloatingMode forms: a draggable ball, a
 * movable and resizable chat window, or a full-screen voice screen. All three read and write the
 * shared AssistantChatSession state. They do not position themselves: drag and resize deltas, mode
 * switches and close requests go out through the callbacks given to FloatingOverlayUi. The ball
 * and the window header share dragOrTap, which uses the touch slop to tell a tap from a drag. The
 * voice screen starts recognition on entry when microphone permission is held, writes recognized
 * text into session.input and sends the final text. It speaks the reply once sending ends, may
 * then listen again, and stops recognition and speech when it leaves composition.
 */
package com.mz.game.feature.assistant.floating

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.ChatThread
import com.mz.game.feature.assistant.media.VoiceSpeech
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.ui.AssistantShapes
import com.mz.game.feature.assistant.voice.AssistantTts

// 悬浮球整体触控区域边长（含 halo）。
private const val BALL_TOUCH_DP = 66

/** 悬浮助手 Compose 界面（球 / 小窗 / 全屏语音）。 */
@Composable
fun FloatingOverlayUi(
    session: AssistantChatSession,
    mode: FloatingMode,
    onModeChange: (FloatingMode) -> Unit,
    onClose: () -> Unit,
    onMove: (dx: Float, dy: Float) -> Unit,
    onResize: (dw: Float, dh: Float) -> Unit = { _, _ -> },
    onInputFocus: (Boolean) -> Unit,
) {
    // Dispatches purely on mode. The ball receives only two busy flags, not the session, so it
    // recomposes on those values alone. The window and voice screen get the full session and
    // switch modes through onModeChange.
    when (mode) {
        // The ball counts as thinking whenever session.thinking holds any non-blank text. Tapping
        // it always opens WINDOW mode, never FULLSCREEN.
        FloatingMode.BALL -> FloatingBall(
            sending = session.sending,
            thinking = session.thinking.isNotBlank(),
            onOpen = { onModeChange(FloatingMode.WINDOW) },
            onMove = onMove,
        )
        FloatingMode.WINDOW -> FloatingWindowCard(
            session = session,
            onModeChange = onModeChange,
            onClose = onClose,
            onMove = onMove,
            onResize = onResize,
            onInputFocus = onInputFocus,
        )
        FloatingMode.FULLSCREEN -> FloatingVoiceScreen(
            session = session,
            onModeChange = onModeChange,
            onClose = onClose,
        )
    }
}

@Composable
private fun FloatingBall(
    sending: Boolean,
    thinking: Boolean,
    onOpen: () -> Unit,
    onMove: (Float, Float) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Busy means a send is in flight or thinking text exists. Only then are the pulsing halo and
    // the corner badge composed.
    val active = sending || thinking
    val infinite = rememberInfiniteTransition(label = "ball-pulse")
    // 繁忙时「呼吸」halo：在上限范围内不断放大缩小提示后台仍在生成。
    val pulse by infinite.animateFloat(
        initialValue = 0.86f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Reverse),
        label = "halo",
    )
    // The outer box is fixed at BALL_TOUCH_DP, so at scale 1.0 the halo fills it exactly. At the
    // low end of the pulse it shrinks to about 56.8dp (66 × 0.86), which is still wider than the
    // 52dp ball. The ring therefore stays visible through the whole cycle.
    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(BALL_TOUCH_DP.dp)) {
        if (active) {
            Box(
                modifier = Modifier
                    .size(BALL_TOUCH_DP.dp)
                    .scale(pulse)
                    .clip(CircleShape)
                    .background(cs.primary.copy(alpha = 0.16f)),
            )
        }
        // dragOrTap is attached to the 52dp ball itself, so only the ball receives drags and taps.
        // Touches on the surrounding halo area do nothing.
        Box(
            modifier = Modifier
                .size(52.dp)
                .shadow(elevation = 14.dp, shape = CircleShape, ambientColor = cs.primary, spotColor = cs.primary)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(cs.primary, cs.tertiary, cs.primary)))
                .border(1.dp, cs.onPrimary.copy(alpha = 0.28f), CircleShape)
                .dragOrTap(onMove = onMove, onTap = onOpen),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = "打开助手悬浮窗",
                tint = cs.onPrimary,
                modifier = Modifier.size(24.dp),
            )
        }
        // Composed after the ball, so the badge is drawn on top of it at the top-end corner of the
        // 66dp box.
        if (active) {
            Box(
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                    .size(10.dp).clip(CircleShape)
                    .background(cs.tertiary)
                    .border(1.5.dp, cs.surface, CircleShape),
            )
        }
    }
}

@Composable
private fun FloatingWindowCard(
    session: AssistantChatSession,
    onModeChange: (FloatingMode) -> Unit,
    onClose: () -> Unit,
    onMove: (Float, Float) -> Unit,
    onResize: (Float, Float) -> Unit,
    onInputFocus: (Boolean) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Null when no loaded character's id matches boundCharacterId. In that case the header falls
    // back to the default name.
    val bound: AiCharacterDto? = session.characters.firstOrNull { it.id == session.boundCharacterId }
    val boundName = bound?.name?.takeIf { it.isNotBlank() } ?: "萌宅助手"
    // The first matching branch wins, so a non-blank queue hint hides every other status. Example:
    // queueHint is blank, sending is true and thinking is non-blank, so the second branch applies
    // and shows the thinking label. Once sending is false and character mode is off, the model
    // name is used, and a missing or blank model falls back to a fixed label.
    val statusLine = when {
        session.queueHint.isNotBlank() -> session.queueHint
        session.sending -> if (session.thinking.isNotBlank()) "思考中…" else "回复中…"
        session.characterMode -> "仅人设 · 悬浮对话"
        else -> session.status?.model.orEmpty().ifBlank { "悬浮对话" }
    }
    // The resize handle is composed after the Surface in the same Box. It is therefore drawn above
    // the card's bottom-end corner and receives touches there first.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = FloatingShapes.window,
            color = cs.surface,
            tonalElevation = 3.dp,
            shadowElevation = 18.dp,
            border = BorderStroke(1.dp, cs.outlineVariant.copy(alpha = 0.5f)),
        ) {
            // The chat thread takes all remaining height through weight(1f). This keeps the header
            // at the top and the input bar at the bottom as the window is resized.
            Column(Modifier.fillMaxSize()) {
                // 拖动手柄 + 标题栏：拖拽移动窗口
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.horizontalGradient(listOf(cs.primaryContainer, cs.secondaryContainer)),
                        )
                        .dragOrTap(onMove = onMove, onTap = {})
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = "拖动窗口",
                        tint = cs.onPrimaryContainer,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(boundName, color = cs.onPrimaryContainer, maxLines = 1, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                        Text(statusLine, color = cs.onPrimaryContainer.copy(alpha = 0.7f), maxLines = 1, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Normal)
                    }
                    // Each action forwards a fixed target mode, or close, to the host. None of
                    // them changes local state.
                    HeaderAction(Icons.Default.AspectRatio, "回到小窗") { onModeChange(FloatingMode.WINDOW) }
                    HeaderAction(Icons.Default.Mic, "语音") { onModeChange(FloatingMode.FULLSCREEN) }
                    HeaderAction(Icons.Default.Circle, "最小化") { onModeChange(FloatingMode.BALL) }
                    HeaderAction(Icons.Default.Close, "关闭") { onClose() }
                }
                ChatThread(
                    session = session,
                    modifier = Modifier.weight(1f),
                    emptyHint = "在这里和助手聊天，或点麦克风全屏语音",
                )
                OverlayInputBar(session = session, onFocusChange = onInputFocus, onVoiceClick = { onModeChange(FloatingMode.FULLSCREEN) })
            }
        }
        // 右下角缩放把手：拖拽调整窗口大小。
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(36.dp)
                .pointerInput(onResize) {
                    // Each gesture starts a fresh loop. Every pointer's movement is forwarded as a
                    // width/height delta until the last finger lifts.
                    awaitEachGesture {
                        // Uses the default requireUnconsumed, so a down that something else
                        // already consumed does not start a resize.
                        awaitFirstDown()
                        do {
                            val event = awaitPointerEvent()
                            event.changes.forEach { change ->
                                val delta = change.positionChange()
                                // Zero-movement events are skipped so onResize never receives a
                                // (0, 0) call.
                                if (delta != Offset.Zero) {
                                    onResize(delta.x, delta.y)
                                    // Consuming the change keeps other pointer handlers from
                                    // acting on the same movement.
                                    change.consume()
                                }
                            }
                        } while (event.changes.any { it.pressed })
                    }
                },
            contentAlignment = Alignment.BottomEnd,
        ) {
            Box(
                modifier = Modifier
                    .padding(end = 8.dp, bottom = 8.dp)
                    .size(10.dp)
                    .border(1.5.dp, cs.onSurfaceVariant.copy(alpha = 0.45f), RoundedCornerShape(topStart = 3.dp)),
            )
        }
    }
}

/**
 * A 30dp circular tap target with a 16dp icon. The description string doubles as the accessibility
 * label.
 */
@Composable
private fun HeaderAction(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    desc: String,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .padding(horizontal = 2.dp)
            .size(30.dp).clip(CircleShape)
            .background(cs.onPrimary.copy(alpha = 0.14f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, tint = cs.onPrimary, modifier = Modifier.size(16.dp))
    }
}

@Composable
private fun OverlayInputBar(
    session: AssistantChatSession,
    onFocusChange: (Boolean) -> Unit,
    onVoiceClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Recomputed on every recomposition from session state. It gates the send button, its gradient
    // and the IME send action, so a blank input or a send in flight makes both inert.
    val canSend = !session.sending && session.input.isNotBlank()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(cs.surfaceContainerLow)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 语音实时按钮
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(cs.surfaceContainerHighest)
                .clickable(enabled = !session.sending, onClick = onVoiceClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Mic, "语音", tint = cs.primary, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.size(8.dp))
        // Every edit is written straight into session.input, so the voice screen and this field
        // share one draft. Focus changes go back out through onInputFocus.
        BasicTextField(
            value = session.input,
            onValueChange = { session.input = it },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 36.dp, max = 96.dp)
                .background(cs.surfaceContainerHighest, AssistantShapes.input)
                .border(1.dp, cs.outlineVariant.copy(alpha = 0.5f), AssistantShapes.input)
                .padding(horizontal = 14.dp, vertical = 9.dp)
                .onFocusChanged { onFocusChange(it.isFocused) },
            enabled = !session.sending,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = cs.onSurface),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { if (canSend) session.send() }),
            maxLines = 4,
            cursorBrush = SolidColor(cs.primary),
            decorationBox = { inner -> inner() },
        )
        Spacer(Modifier.size(8.dp))
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (canSend) Brush.linearGradient(listOf(cs.primary, cs.tertiary)) else SolidColor(cs.surfaceContainerHighest))
                .clickable(enabled = canSend, onClick = { session.send() }),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Rounded.Send, "发送", tint = if (canSend) cs.onPrimary else cs.onSurfaceVariant, modifier = Modifier.size(17.dp))
        }
    }
}

@Composable
private fun FloatingVoiceScreen(
    session: AssistantChatSession,
    onModeChange: (FloatingMode) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered once per composition of the voice screen. voiceContinuous() is read at each
    // decision point, not cached.
    val onboardingStore = remember { AiOnboardingStore(context) }
    var listening by remember { mutableStateOf(false) }
    var voiceError by remember { mutableStateOf<String?>(null) }
    // Holds the previous value of session.sending so the effect below can detect the true→false
    // edge.
    var wasSending by remember { mutableStateOf(false) }
    // 语音识别实例：stop() 时释放（onDispose）。
    val speech = remember {
        VoiceSpeech(
            context = context,
            onPartial = { text -> session.input = text },
            onFinal = { text ->
                session.input = text
                if (text.isNotBlank() && !session.sending) {
                    session.send()
                }
            },
            onError = { msg -> voiceError = msg },
            onListeningChange = { listening = it },
        )
    }
    // 进入全屏后自动起听（按权限）；离开时释放识别 + 中断 TTS。
    DisposableEffect(Unit) {
        // The permission is only checked here, not requested. Without it, nothing starts listening
        // and an error message is shown instead.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) speech.start() else voiceError = "没有麦克风权限"
        onDispose {
            speech.stop()
            AssistantTts.stop()
        }
    }
    // 回复结束（sending 由 true 变 false）后朗读回复；开启连续对话时再重新起听。
    LaunchedEffect(session.sending, session.lastReply) {
        // Fires only on the falling edge. Example: the screen opens mid-send, so the first run
        // stores wasSending = true. When sending later turns false, that run sees true then false
        // and speaks the reply. Opening while idle stores false and speaks nothing.
        if (wasSending && !session.sending) {
            val reply = session.lastReply
            // A blank reply is not spoken. With continuous mode on, listening restarts at once
            // without rechecking the permission.
            if (reply.isNotBlank()) {
                AssistantTts.speak(context, reply) {
                    // TTS 结束后若开启连续对话且有麦克风权限 → 重新起听
                    if (onboardingStore.voiceContinuous()) {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        // The permission is checked again here because it may have been revoked
                        // since the screen opened.
                        if (granted) speech.start()
                    }
                }
            } else if (onboardingStore.voiceContinuous()) {
                // 回复空 → 直接重新起听
                speech.start()
            }
        }
        // Must run last, after the edge check, so the next run compares against this run's value.
        wasSending = session.sending
    }
    val cs = MaterialTheme.colorScheme
    val onColor = cs.inverseOnSurface
    val infinite = rememberInfiniteTransition(label = "voice-ripple")
    // Scales the 104dp ring between about 97.8dp (0.94) and 118.6dp (1.14) over one second each
    // way. The ring can extend past its Box because nothing clips it.
    val ripple by infinite.animateFloat(
        initialValue = 0.94f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Reverse),
        label = "wave",
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        cs.inverseSurface,
                        cs.inverseSurface.copy(alpha = 0.94f),
                        cs.primary.copy(alpha = 0.42f),
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // 关闭按钮
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(12.dp)) {
            Icon(Icons.Default.Close, "关闭", tint = onColor)
        }
        // 顶栏：返回小窗/球
        Row(
            modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            VoicePill(text = "小窗", onClick = { onModeChange(FloatingMode.WINDOW) })
            Spacer(Modifier.size(8.dp))
            VoicePill(text = "悬浮球", onClick = { onModeChange(FloatingMode.BALL) })
        }
        Column(
            modifier = Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("语音对话", color = onColor, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // Shows the live draft first. Only when it is blank does it show a listening or idle
            // hint chosen by the listening flag.
            val preview = session.input.ifBlank { if (listening) "正在听…" else "点麦克风开始说" }
            Text(preview, color = onColor.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyLarge)
            // Streamed reply text appears only while it is non-blank.
            if (session.streaming.isNotBlank()) {
                Spacer(Modifier.height(16.dp))
                Text(session.streaming, color = onColor.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyMedium)
            }
            // Errors from recognition or the missing permission stay on screen until the mic
            // button is tapped again.
            voiceError?.let { err ->
                Spacer(Modifier.height(8.dp))
                Text(err, color = cs.error)
            }
            Spacer(Modifier.height(28.dp))
            // 水波纹动画麦克风按钮
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(104.dp)) {
                // The ripple only exists while recognition reports that it is listening.
                if (listening) {
                    Box(modifier = Modifier.size(104.dp).scale(ripple).clip(CircleShape).background(cs.error.copy(alpha = 0.18f)))
                }
                // Clears any old error, then toggles recognition. Colors switch to the error
                // palette while listening.
                FilledIconButton(
                    onClick = {
                        voiceError = null
                        if (listening) speech.stop() else speech.start()
                    },
                    modifier = Modifier.size(76.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (listening) cs.error else cs.primary,
                        contentColor = if (listening) cs.onError else cs.onPrimary,
                    ),
                ) {
                    Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(34.dp))
                }
            }
            Spacer(Modifier.height(16.dp))
            // Stops recognition before sending so listening ends. Enabled only for a non-blank
            // draft with no send in flight.
            TextButton(
                onClick = {
                    speech.stop()
                    session.send()
                },
                enabled = session.input.isNotBlank() && !session.sending,
            ) {
                Text(if (session.sending) "发送中…" else "发送", color = onColor)
            }
        }
    }
}

/**
 * The clip comes before the background and the click, so the pill shape bounds both. The padding
 * comes after clickable, so the whole padded pill is the tap area.
 */
@Composable
private fun VoicePill(text: String, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    Text(
        text = text,
        modifier = Modifier
            .clip(AssistantShapes.pill)
            .background(cs.inverseOnSurface.copy(alpha = 0.16f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = cs.inverseOnSurface,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * Keyed on both callbacks, so the gesture coroutine restarts whenever either callback instance
 * changes.
 */
private fun Modifier.dragOrTap(
    onMove: (Float, Float) -> Unit,
    onTap: () -> Unit,
): Modifier = pointerInput(onMove, onTap) {
    awaitEachGesture {
        // 移动超过触摸阈值即视为拖动，否则抬起时视为点击。
        val down = awaitFirstDown(requireUnconsumed = false)
        var dragged = false
        while (true) {
            val event = awaitPointerEvent()
            // Only the first finger is tracked. If its change disappears from the event, the
            // gesture ends with neither tap nor move.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // On release, a gesture that never crossed the slop counts as a tap. A drag release
            // ends silently.
            if (!change.pressed) {
                if (!dragged) onTap()
                break
            }
            val delta = change.positionChange()
            // Distance is measured from the original down point, not per event. Example: with an
            // 8px slop, a 5px wobble followed by a lift is a tap, while a 12px move switches to
            // dragging.
            if (!dragged && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                dragged = true
            }
            // The event that crosses the slop is forwarded too, since dragged is set just above.
            // From then on every non-zero delta moves the overlay and is consumed.
            if (dragged && delta != Offset.Zero) {
                onMove(delta.x, delta.y)
                change.consume()
            }
        }
    }
}
