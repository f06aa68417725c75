/*
 * Draws one tap candidate as a row with a checkbox and a label. The checkbox is checked when the
 * shared checked set holds this row's index. The label shows the candidate's time, its position as
 * a percentage of the sampled frame size, and its score.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import dev.nymph.auto.core.video.TapCandidateDetector

/**
 * 单条候选行：勾选框是受控状态（checked = 当前勾选集合是否含本行、onCheckedChange = 切换本行），
 * 右侧显示时间、相对采样尺寸的百分比坐标与得分。
 */
@Composable
fun LazyItemScope.CandidateRow(
    index: Int,
    items: List<TapCandidateDetector.TapCandidate>,
    sampledSize: MutableState<Pair<Int, Int>>,
    checked: MutableState<Set<Int>>,
) {
    val c = items[index]
    // The x position becomes a percentage of the sampled width, so x=540 in a width of 1080 gives
    // 50.0. A width of 0 or less gives 0.0 instead of dividing by zero.
    val xPct = if (sampledSize.value.first > 0) c.x * 100.0 / sampledSize.value.first else 0.0
    val yPct = if (sampledSize.value.second > 0) c.y * 100.0 / sampledSize.value.second else 0.0
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Reading checked.value during composition makes this row recompose whenever the set
        // changes.
        val chk = index in checked.value
        // The callback is keyed only on index, so each recomposition reuses the cached lambda
        // while the index stays the same.
        val onToggle: (Boolean) -> Unit = remember(index) { CheckToggle(index, checked) }
        Checkbox(checked = chk, onCheckedChange = onToggle)
        Text(
            text = "${c.tMs}ms · (%.1f%%, %.1f%%) · ".format(xPct, yPct) + "得分 %.2f".format(c.score),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
