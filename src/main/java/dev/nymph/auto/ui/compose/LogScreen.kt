/*
 * Shows a log viewer that reads lines through `loadLines` on the IO dispatcher and renders each
 * line with a color picked by its level tag. While the screen is composed, a loop reloads the
 * lines every two seconds. The Refresh and Clear buttons run the same load on demand. All three
 * paths write the one `lines` state, and any load that throws leaves the previous lines in place.
 * An empty list shows a placeholder instead of the list.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 日志 / 运行记录。把日志逐行原样渲染，并按日志级别着色。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogScreen(
    loadLines: () -> List<String>,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onExport: () -> Unit,
    onClear: () -> Unit,
) {
    // Starts empty, so the placeholder shows until the first successful load, and again whenever a
    // load returns no lines.
    var lines by remember { mutableStateOf<List<String>>(emptyList()) }
    // The scope belongs to this composition, so refreshes launched from the buttons are cancelled
    // when the screen leaves.
    val scope = rememberCoroutineScope()

    // 进入页自动刷新（每 2s），读取失败时保留上次内容
    LaunchedEffect(Unit) {
        // Keyed on `Unit`, so recomposition never restarts the loop. It keeps using the
        // `loadLines` captured on first composition and stops only when the effect is cancelled.
        while (true) {
            // A successful load replaces the whole list. A thrown exception is swallowed and the
            // old content stays.
            runCatching { withContext(Dispatchers.IO) { loadLines() } }.onSuccess { lines = it }
            // The wait starts after the load finishes, so reloads are two seconds plus the load
            // time apart.
            delay(2000)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("日志 / 运行记录") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // A right arrow flipped horizontally by `scaleX = -1f` serves as the back
                        // arrow.
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
                            modifier = androidx.compose.ui.Modifier.size(24.dp).padding(0.dp).then(
                                androidx.compose.ui.Modifier.graphicsLayer(
                                    scaleX = -1f
                                )
                            )
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { runCatching { withContext(Dispatchers.IO) { loadLines() } }.onSuccess { lines = it } } }) {
                        // Runs the same load as the polling loop outside its timer. If both finish
                        // close together, whichever assigns `lines` last wins.
                        Icon(Icons.Filled.Refresh, "刷新")
                    }
                    IconButton(onClick = onShare) { Icon(Icons.Filled.Share, "分享日志") }
                    IconButton(onClick = onExport) { Icon(Icons.Filled.Save, "导出调试包") }
                    IconButton(onClick = { onClear(); scope.launch { runCatching { withContext(Dispatchers.IO) { loadLines() } }.onSuccess { lines = it } } }) {
                        // `onClear` runs synchronously on the click thread before the reload is
                        // launched, so the reload reads after clearing has returned.
                        Icon(Icons.Filled.Delete, "清空日志")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        if (lines.isEmpty()) {
            // Fills the padded area so the message sits centered on the screen.
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("暂无日志", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "导入、运行、录制的过程会实时记录在这里",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            // Only visible rows are composed, so long logs stay cheap to render.
            LazyColumn(
                Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The index is unused, and rows are keyed by position.
                itemsIndexed(lines) { _, line ->
                    Text(line, style = MonoStyle, color = lineColor(line))
                }
            }
        }
    }
}

/**
 * Matches tags as substrings anywhere in the line, checked in order. For "12:00 E/Net: fail", "
 * E/" matches first and the line gets the error color. A line with both " E/" and " W/" is also
 * red. A line starting with "E/" has no leading space and falls to the default color.
 */
@Composable
private fun lineColor(l: String): Color = when {
    " E/" in l -> MaterialTheme.colorScheme.error
    " W/" in l -> MaterialTheme.colorScheme.tertiary
    " I/" in l -> MaterialTheme.colorScheme.onSurface
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
