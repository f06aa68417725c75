/*
 * Holds swappable composable slots: the icons, button labels and placeholder text that screens
 * draw. Each slot is an internal var, so code in the same module can assign a different lambda.
 * Slots with a RowScope receiver can only be invoked inside a Row scope, such as a button's
 * content, and their children join that row. Plain slots can be composed anywhere.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The slots are plain vars on a singleton, not Compose state. A reassignment applies process-wide
 * and reaches only later compositions, because UI already on screen is not recomposed by it.
 */
object ScreenSlots {
    internal var searchIcon: @Composable (() -> Unit) =
    @Composable() {
        // A null content description leaves this icon unannounced by accessibility services.
        Icon(Icons.Filled.Search, null)
    }


    internal var stopLabel: @Composable (RowScope.() -> Unit) =
    @Composable() {
        Text("停止")
    }


    internal var videoImportLabel: @Composable (RowScope.() -> Unit) =
    @Composable() {
        Text("视频导入")
    }


    internal var stopAndSaveLabel: @Composable (() -> Unit) =
    @Composable() {
        // The onError colour is meant for text over an error-coloured container, and the 10.dp
        // vertical padding adds height to the label itself.
        Text("停止并保存", modifier = Modifier.padding(vertical = 10.dp), color = MaterialTheme.colorScheme.onError, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
    }


    internal var importScriptLabel: @Composable (() -> Unit) =
    @Composable() {
        // The label brings its own 18×9 dp padding because it builds its own Row rather than
        // relying on a RowScope receiver.
        Row(modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Add, null, Modifier.size(16.dp), MaterialTheme.colorScheme.onPrimary)
            Spacer(Modifier.width(6.dp))
            Text("导入脚本", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium)
        }
    }


    internal var clearIcon: @Composable (() -> Unit) =
    @Composable() {
        // Unlike searchIcon, this icon has a content description, so screen readers announce it.
        Icon(Icons.Filled.Clear, "清空")
    }


    internal var viewLabel: @Composable (RowScope.() -> Unit) =
    @Composable() {
        Text("查看")
    }


    internal var newScriptLabel: @Composable (RowScope.() -> Unit) =
    @Composable() {
        // These children are placed directly in the caller's Row in order: a 16dp icon, a 4dp gap,
        // then the text.
        Icon(Icons.Filled.Add, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("新建脚本")
    }


    internal var ignoreLabel: @Composable (RowScope.() -> Unit) =
    @Composable() {
        Text("忽略")
    }


    internal var searchPlaceholder: @Composable (() -> Unit) =
    @Composable() {
        Text("搜索脚本名 / 目标应用")
    }

}
