package dev.nymph.auto.ui

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

import dev.nymph.auto.engine.AutoClickService

import kotlin.collections.ArrayDeque

/**
 * [SnapProvider] that walks the accessibility tree of the active window and
 * snaps a point to the centre of the nearest clickable / checkable /
 * long-clickable node.
 *
 * Strategy: BFS over the service's active window root, visiting at most
 * [maxNodes] nodes; among interactive nodes with non-empty bounds, pick the one
 * whose bounds centre is closest to (xPx, yPx) and no farther than [radiusPx].
 * Returns null when no such node exists or the service is not running.
 */
class NodeSnapProvider(
    private val radiusPx: Int = 96,
    private val maxNodes: Int = 400,
) : SnapProvider {

    override fun snap(xPx: Int, yPx: Int): Pair<Int, Int>? {
        val service = AutoClickService.live() ?: return null
        val root = service.rootInActiveWindow() ?: return null

        var bestX = 0
        var bestY = 0
        var bestScore = Double.MAX_VALUE
        val q: ArrayDeque<AccessibilityNodeInfo> = ArrayDeque()
        q.add(root)
        var visited = 0
        val rect = Rect()
        // The maxNodes cap bounds the work on large trees. Nodes past the cap are never examined,
        // so a closer control deep in the tree can be missed.
        while (q.isNotEmpty() && visited < maxNodes) {
            val n = q.removeFirst()
            visited++
            runCatching { n.getBoundsInScreen(rect) }
            val interactive = runCatching {
                n.isClickable || n.isCheckable || n.isLongClickable
            }.getOrNull() ?: false
            if (interactive && rect.width() > 0 && rect.height() > 0) {
                val cx = rect.centerX()
                val cy = rect.centerY()
                // This is the straight-line distance between the node centre and the point. Centre
                // (100,100) and point (160,180) give 100, which the default radiusPx of 96
                // rejects.
                val d = Math.hypot((cx - xPx).toDouble(), (cy - yPx).toDouble())
                // Strict < keeps the first of equally distant nodes, which in BFS order is the
                // shallower one.
                if (d < bestScore && d <= radiusPx) {
                    bestScore = d
                    bestX = cx
                    bestY = cy
                }
            }
            val childCount = runCatching { n.childCount }.getOrNull() ?: 0
            for (i in 0 until childCount) {
                val c = runCatching { n.getChild(i) }.getOrNull() ?: continue
                q.add(c)
            }
        }

        return if (bestScore < Double.MAX_VALUE) bestX to bestY else null
    }
}
