package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.mz.game.data.remote.dongman.DongmanDanmakuItem
import com.mz.game.data.remote.dongman.DongmanVideoDetail

private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * 详情页顶部 16:9 播放区。未播放时显示封面与「播放」（解析中显示进度）；播放时显示画面、弹幕层与
 * 播放 / 暂停、弹幕设置、全屏按钮；全屏时此处留黑。左上返回，右上收藏。
 */
@Composable
internal fun InlineVideoHero(
    detail: DongmanVideoDetail,
    player: DongmanPlaybackEngine,
    hasUrl: Boolean,
    showInline: Boolean,
    resolving: Boolean,
    showBuffering: Boolean,
    playError: String?,
    isPlaying: Boolean,
    danmakuItems: List<DongmanDanmakuItem>,
    danmakuSettings: DanmakuSettings,
    isFavorite: Boolean,
    onBackClick: () -> Unit,
    onFavorite: () -> Unit,
    onPlayPart: () -> Unit,
    onTogglePlay: () -> Unit,
    onFullscreen: () -> Unit,
    onDanmakuSettings: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .background(Color.Black),
    ) {
        when {
            showInline -> {
                PlayerSurface(player, Modifier.fillMaxSize())
                DongmanDanmakuOverlay(player, danmakuItems, danmakuSettings)
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.35f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlayPauseButton(isPlaying, onTogglePlay)
                    Spacer(Modifier.weight(1f))
                    DanmakuSettingsButton(onClick = onDanmakuSettings)
                    IconButton(onClick = onFullscreen) {
                        Icon(Icons.Filled.Fullscreen, contentDescription = "全屏", tint = Color.White)
                    }
                }
            }
            hasUrl -> Text("全屏播放中", color = Color.White.copy(alpha = 0.7f), modifier = Modifier.align(Alignment.Center))
            else -> {
                AsyncImage(
                    model = detail.pic,
                    contentDescription = detail.name,
                    contentScale = ContentScale.Crop,
                    alpha = 0.6f,
                    modifier = Modifier.fillMaxSize(),
                )
                if (resolving) {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color.White)
                        Text("正在解析播放地址…", color = Color.White, modifier = Modifier.padding(top = 8.dp))
                    }
                } else {
                    FilledTonalButton(onClick = onPlayPart, modifier = Modifier.align(Alignment.Center)) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null)
                        Text("播放")
                    }
                }
            }
        }
        if (showBuffering) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        if (playError != null) PlayErrorText(playError, Modifier.align(Alignment.BottomCenter).padding(bottom = 44.dp))
        Row(Modifier.align(Alignment.TopStart).fillMaxWidth()) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onFavorite) {
                Icon(
                    if (isFavorite) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    contentDescription = if (isFavorite) "取消收藏" else "收藏",
                    tint = Color.White,
                )
            }
        }
    }
}

/** 全屏播放：画面、弹幕层，底栏为播放 / 暂停、发弹幕、倍速、弹幕设置与退出全屏。 */
@Composable
internal fun FullscreenPlayer(
    player: DongmanPlaybackEngine,
    danmakuItems: List<DongmanDanmakuItem>,
    danmakuSettings: DanmakuSettings,
    isPlaying: Boolean,
    buffering: Boolean,
    playError: String?,
    playbackSpeed: MutableFloatState,
    onExit: () -> Unit,
    onDanmakuSettings: () -> Unit,
    onSendDanmaku: (String) -> Unit,
) {
    var speedMenu by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        PlayerSurface(player, Modifier.fillMaxSize())
        DongmanDanmakuOverlay(player, danmakuItems, danmakuSettings)
        if (buffering) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        if (playError != null) PlayErrorText(playError, Modifier.align(Alignment.Center))
        IconButton(onClick = onExit, modifier = Modifier.align(Alignment.TopStart)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "退出全屏", tint = Color.White)
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlayPauseButton(isPlaying) { if (player.isPlaying()) player.pause() else player.play() }
            DanmakuSendBar(onSendDanmaku, Modifier.weight(1f))
            Box {
                TextButton(onClick = { speedMenu = true }, content = DongmanSpeedLabel(playbackSpeed.floatValue))
                DropdownMenu(expanded = speedMenu, onDismissRequest = { speedMenu = false }) {
                    PLAYBACK_SPEEDS.forEach { speed ->
                        DropdownMenuItem(
                            text = { Text("${trimSpeed(speed)}x") },
                            onClick = {
                                playbackSpeed.floatValue = speed
                                player.setSpeed(speed)
                                speedMenu = false
                            },
                        )
                    }
                }
            }
            DanmakuSettingsButton(onClick = onDanmakuSettings)
            IconButton(onClick = onExit) {
                Icon(Icons.Filled.FullscreenExit, contentDescription = "退出全屏", tint = Color.White)
            }
        }
    }
}

/** 发弹幕输入条；发送后清空。 */
@Composable
internal fun DanmakuSendBar(onSend: (String) -> Unit, modifier: Modifier = Modifier) {
    var text by remember { mutableStateOf("") }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it.take(60) },
            modifier = Modifier.weight(1f),
            placeholder = { Text("发个弹幕…") },
            singleLine = true,
        )
        TextButton(
            onClick = {
                onSend(text.trim())
                text = ""
            },
            enabled = text.isNotBlank(),
        ) { Text("发送") }
    }
}

/** 播放器画面：由播放引擎创建视图并绑定。 */
@Composable
private fun PlayerSurface(player: DongmanPlaybackEngine, modifier: Modifier) {
    AndroidView(
        factory = { ctx -> player.createVideoView(ctx).also(player::bindVideoView) },
        modifier = modifier,
    )
}

@Composable
private fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "暂停" else "播放",
            tint = Color.White,
        )
    }
}

@Composable
private fun PlayErrorText(message: String, modifier: Modifier) {
    Text(
        message,
        modifier = modifier
            .width(280.dp)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}
