package dev.nymph.auto.engine

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 基于无障碍树的节点查询 / 点击 / 输入。
 *
 * 匹配语义：
 *  • id    ：子串包含（任一关键词命中），匹配 viewIdResourceName
 *  • class ：子串包含（任一关键词命中），匹配 className
 *  • text  ：节点 text 或 contentDescription 包含关键词（任一命中）
 * 三者「且」关系，至少填一个；按 depthMin..depthMax 限定 DFS 深度（0 = 不限）。
 */
class NodeFinder {

    /** 按条件查找首个匹配节点；depthMax=0/depthMin=0 不限深度 */
    fun find(id: String, className: String, text: String, depthMin: Int, depthMax: Int): NodeHit? {
        val svc = AutoClickService.live() ?: return null
        val root = svc.rootInActiveWindow() ?: return null
        val ids = id.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val cls = className.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        val txts = text.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
        return dfs(root, 0, ids, cls, txts, depthMin, depthMax)
    }

    /** 按文本查找首个命中节点 — 复用同一 DFS；regex=true 时节点文本须整体匹配该正则，非法正则不命中 */
    fun findByText(text: String, regex: Boolean): NodeHit? {
        val svc = AutoClickService.live() ?: return null
        val root = svc.rootInActiveWindow() ?: return null
        val re = if (regex) runCatching { Regex(text) }.getOrNull() ?: return null else null
        return dfs(root, 0, idQs = emptyList(), classQs = emptyList(), textQs = listOf(text),
            depthMin = 0, depthMax = 0, textRe = re)
    }

    private fun dfs(
        node: AccessibilityNodeInfo,
        depth: Int,
        idQs: List<String>,
        classQs: List<String>,
        textQs: List<String>,
        depthMin: Int,
        depthMax: Int,
        textRe: Regex? = null,
    ): NodeHit? {
        val rid = node.viewIdResourceName ?: ""
        val cls = node.className?.toString() ?: ""
        val txt = node.text?.toString() ?: node.contentDescription?.toString() ?: ""

        val inDepth = (depthMin == 0 || depth >= depthMin) && (depthMax == 0 || depth <= depthMax)
        if (inDepth) {
            val okId = idQs.isEmpty() || idQs.any { rid.contains(it) }
            val okCls = classQs.isEmpty() || classQs.any { cls.contains(it) }
            val okTxt = textQs.isEmpty() || (textRe?.matches(txt) ?: textQs.any { txt.contains(it) })
            if (okId && okCls && okTxt && (idQs.isNotEmpty() || classQs.isNotEmpty() || textQs.isNotEmpty())) {
                val (cx, cy) = centerInScreen(node)
                return NodeHit(cx, cy, txt, rid, cls, depth)
            }
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            dfs(child, depth + 1, idQs, classQs, textQs, depthMin, depthMax, textRe)?.let { return it }
        }
        return null
    }

    /**
     * 在当前树中重新定位节点（id+text 双重校验）。
     * direct=false 时沿自身/父链尝试无障碍点击；direct=true 或未点成返回 false。
     */
    fun click(hit: NodeHit, direct: Boolean): Boolean {
        val svc = AutoClickService.live() ?: return false
        val root = svc.rootInActiveWindow() ?: return false
        val node = locate(root, hit) ?: return false
        if (!direct) {
            // 尝试自身/父链的无障碍点击
            if (node.isClickable && node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
            var n: AccessibilityNodeInfo? = node
            while (n != null) {
                if (n.isClickable && n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return true
                n = n.parent
            }
        }
        return false
    }

    private fun locate(node: AccessibilityNodeInfo, hit: NodeHit): AccessibilityNodeInfo? {
        val rid = node.viewIdResourceName ?: ""
        if (rid == hit.viewId) {
            val t = node.text?.toString() ?: node.contentDescription?.toString() ?: ""
            if (t == hit.text) return node
        }
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            locate(child, hit)?.let { return it }
        }
        return null
    }

    /** 向当前焦点可编辑节点输入文本 */
    fun setText(text: String): Boolean {
        val svc = AutoClickService.live() ?: return false
        val root = svc.rootInActiveWindow() ?: return false
        val focus = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return false
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        return focus.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /**
     * 在 (x,y) 坐标处命中「面积最小」的可交互节点。
     * 依次尝试当前窗口 + 所有窗口的根节点，返回首个有命中的根下结果；无无障碍/无节点返回 null。
     */
    fun findSmallestNodeAt(x: Int, y: Int): NodeHit? {
        val svc = AutoClickService.live() ?: return null
        val m = svc.frame() ?: return null
        val px = x.coerceIn(0, m.width - 1)
        val py = y.coerceIn(0, m.height - 1)
        val roots = mutableListOf<AccessibilityNodeInfo>()
        svc.rootInActiveWindow()?.let { roots += it }
        // 覆盖弹窗/次级窗口（如对话框在独立 window）
        runCatching { svc.windows }.getOrNull()?.forEach { w -> w.root?.let { roots += it } }
        for (root in roots.plus(roots.reversed())) {
            smallestAt(root, px, py, m.width, m.height)?.let { return it.first }
        }
        return null
    }

    private fun smallestAt(
        node: AccessibilityNodeInfo, px: Int, py: Int, w: Int, h: Int,
    ): Pair<NodeHit, Long>? {
        val r = Rect()
        node.getBoundsInScreen(r)
        val left = r.left.coerceAtLeast(0); val top = r.top.coerceAtLeast(0)
        val right = r.right.coerceAtMost(w); val bottom = r.bottom.coerceAtMost(h)
        if (left >= right || top >= bottom) return null
        if (px < left || px >= right || py < top || py >= bottom) return null
        val area = (right - left).toLong() * (bottom - top)
        val selfHit: Pair<NodeHit, Long>? = if (isInteractive(node)) {
            val (cx, cy) = centerInScreen(node)
            val text = node.text?.toString() ?: node.contentDescription?.toString() ?: ""
            val rid = node.viewIdResourceName ?: ""
            val cls = node.className?.toString() ?: ""
            NodeHit(cx, cy, text, rid, cls, 0) to area
        } else null
        var best = selfHit
        for (i in 0 until node.childCount) {
            val c = node.getChild(i) ?: continue
            smallestAt(c, px, py, w, h)?.let { if (best == null || it.second < best!!.second) best = it }
        }
        return best
    }

    /** 节点 bounds 中心（屏幕像素）。 */
    private fun centerInScreen(node: AccessibilityNodeInfo): Pair<Int, Int> {
        val r = Rect()
        node.getBoundsInScreen(r)
        return r.centerX() to r.centerY()
    }

    private fun isInteractive(n: AccessibilityNodeInfo): Boolean = n.isClickable ||
        n.isLongClickable || n.isEditable ||
        !(n.text.isNullOrEmpty() && n.contentDescription.isNullOrEmpty())

    /**
     * 遍历当前树，计数被标记为 [AccessibilityNodeInfo.isAccessibilityDataSensitive]
     * 的节点数（API33+）。API<33 恒 0。
     */
    fun countSensitiveNodes(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return 0
        val svc = AutoClickService.live() ?: return 0
        val root = svc.rootInActiveWindow() ?: return 0
        var n = 0
        fun walk(node: AccessibilityNodeInfo) {
            if (runCatching { node.isAccessibilityDataSensitive }.getOrDefault(false)) n++
            for (i in 0 until node.childCount) node.getChild(i)?.let(::walk)
        }
        walk(root)
        return n
    }
}
