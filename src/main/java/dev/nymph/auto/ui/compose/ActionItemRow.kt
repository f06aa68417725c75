/*
 * Renders one entry of an action list as a clickable card. Every interaction is forwarded to a
 * caller callback, so the caller owns editing, reordering and deleting the list. index and total
 * only affect the shown number and which move buttons are enabled.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.nymph.auto.core.editor.ActionEditGuard
import dev.nymph.auto.core.model.Action

// One action row: numbered title (marked read-only when simple editing is unsupported),
// move up/down and delete buttons, and a one-line description below.
@Composable
internal fun ActionItemRow(index: Int, total: Int, action: Action, onEdit: () -> Unit, onDelete: () -> Unit, onUp: () -> Unit, onDown: () -> Unit) {
    // The whole card is the tap target for onEdit, not just the title text.
    Surface(onClick = onEdit, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(modifier = Modifier.padding(start = 14.dp, end = 4.dp, top = 10.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The suffix depends only on ActionEditGuard. onEdit stays wired for read-only
                // actions too, so the caller must handle them.
                val ro = if (ActionEditGuard.supportsSimpleEdit(action)) "" else "（只读）"
                // index is zero-based, so index 0 is shown as "1.".
                Text("${index + 1}. ${typeName(action.type)}$ro", fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.weight(1f))
                // Up is disabled on the first row, so onUp is never called for index 0.
                IconButton(onClick = onUp, modifier = Modifier.size(34.dp), enabled = index > 0) {
                    Text("↑", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Down is disabled on the last row. With total 5, index 4 fails 4 < 4.
                IconButton(onClick = onDown, modifier = Modifier.size(34.dp), enabled = index < total - 1) {
                    Text("↓", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Delete is always enabled, and this row asks for no confirmation before calling
                // onDelete.
                IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) {
                    Text("✕", color = MaterialTheme.colorScheme.error)
                }
            }
            Text(text = describe(action), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
