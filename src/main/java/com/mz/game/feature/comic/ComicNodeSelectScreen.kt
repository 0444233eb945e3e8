package com.mz.game.feature.comic

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.comic.ComicNodeProbeResult
import com.mz.game.data.remote.comic.ComicNodeSpeed
import com.mz.game.data.remote.comic.displayLabel

/**
 * 禁漫线路选择：会员 CDN 线路（仅会员可见）与远程配置给出的直连节点，节点随测速结果按延迟排序。
 */
@Composable
internal fun ComicNodeSelectScreen(
    nodeResults: List<ComicNodeProbeResult>,
    isProbing: Boolean,
    loadError: String?,
    onRetry: () -> Unit,
    onNodeClick: (ComicNodeProbeResult) -> Unit,
    modifier: Modifier = Modifier,
    showMemberProxy: Boolean = false,
    memberProxyStatus: ComicNodeProbeResult? = null,
    onMemberProxyClick: (() -> Unit)? = null,
) {
    // The fastest mark goes to the measured node with the lowest latency.
    val fastestDirectHost = nodeResults
        .filter { it.latencyMs != null }
        .minByOrNull { it.sortKey }
        ?.candidate?.host
        .orEmpty()
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "member-hint") {
            with(MemberHintItem(showMemberProxy)) { Content() }
        }
        if (showMemberProxy && memberProxyStatus != null) {
            item(key = "member-proxy") {
                with(MemberProxyRowItem(memberProxyStatus, onMemberProxyClick)) { Content() }
            }
        }
        item(key = "direct-header") {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "直连线路",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                if (isProbing) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    TextButton(onClick = onRetry) { Text("重新测速") }
                }
            }
        }
        if (loadError != null) {
            item(key = "load-error") {
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                    Text(loadError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onRetry) { Text("重试") }
                }
            }
        } else if (nodeResults.isEmpty() && isProbing) {
            item(key = "loading") {
                Text(
                    "正在获取线路…",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        items(count = nodeResults.size, key = { nodeResults[it].candidate.host }) { index ->
            with(NodeItemContent(nodeResults, fastestDirectHost, onNodeClick)) { Content(index) }
        }
    }
}

/** 一个直连节点：名称、域名、延迟与速度档；测速未完成或不可用时不可点。 */
@Composable
internal fun ComicDirectNodeRow(
    result: ComicNodeProbeResult,
    isFastestDirect: Boolean,
    selectable: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        enabled = selectable,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        NodeRowContent(
            title = result.candidate.label,
            subtitle = result.candidate.host,
            result = result,
            badge = if (isFastestDirect) "最快" else null,
        )
    }
}

/** 会员 CDN 加速线路；选中时描边高亮。 */
@Composable
internal fun ComicPremiumNodeRow(
    result: ComicNodeProbeResult,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        NodeRowContent(
            title = result.candidate.label,
            subtitle = "赞赏会员专属",
            result = result,
            badge = "会员",
        )
    }
}

/** 线路说明：会员可用 CDN 加速线路，普通用户选择直连节点。 */
@Composable
internal fun MemberPreferredHintCard(memberProxyAvailable: Boolean) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = if (memberProxyAvailable) {
                "推荐使用赞赏会员 CDN 加速线路，无需直连源站"
            } else {
                "赞赏会员可使用 CDN 加速线路；请选择下方可用的直连线路"
            },
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

@Composable
private fun NodeRowContent(
    title: String,
    subtitle: String,
    result: ComicNodeProbeResult,
    badge: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                if (badge != null) {
                    Spacer(Modifier.width(6.dp))
                    Text(badge, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                }
            }
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (result.speed == ComicNodeSpeed.Probing) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = result.latencyMs?.let { "$it ms · ${result.speed.displayLabel()}" } ?: result.speed.displayLabel(),
            style = MaterialTheme.typography.labelSmall,
            color = speedColor(result.speed),
        )
    }
}

private fun speedColor(speed: ComicNodeSpeed): Color = when (speed) {
    ComicNodeSpeed.Fast -> Color(0xFF2E7D32)
    ComicNodeSpeed.Medium -> Color(0xFFF9A825)
    ComicNodeSpeed.Slow -> Color(0xFFEF6C00)
    ComicNodeSpeed.Unavailable -> Color(0xFFC62828)
    ComicNodeSpeed.Probing -> Color.Gray
}
