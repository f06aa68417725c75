package dev.nymph.auto.core.gesture

import kotlin.math.hypot

/**
 * 拖拽识别（纯逻辑，无 View 依赖）。
 *  - 在父容器 [onInterceptMove] 时判断"是否拖拽"，命中即返回 true 拦截；
 *  - 在自身 [onOwnMove] 时基于触摸点差值输出位移。
 */
class DragGesture(private val slopPx: Int) {
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    /** 是否处于拖拽中（拖拽期间抬起不触发点击）。 */
    var isDragging: Boolean = false
        private set

    /** ACTION_DOWN 调用。 */
    fun onDown(x: Float, y: Float) {
        downX = x; downY = y; lastX = x; lastY = y
        isDragging = false
    }

    /** 父容器 onInterceptTouchEvent ACTION_MOVE：超过 slop 即拦截为拖拽。 */
    fun onInterceptMove(x: Float, y: Float): Boolean {
        // Sets the last point to where the slop was crossed, so the first delta leaves out the
        // slop distance.
        if (!isDragging && hypot(x - downX, y - downY) > slopPx) { isDragging = true; lastX = x; lastY = y }
        return isDragging
    }

    /**
     * 自身 onTouchEvent ACTION_MOVE：未拖拽则判断是否超过 slop（超过即进入拖拽），返回 null；
     * 已拖拽则返回 (dx, dy) 供调用方位移。
     */
    fun onOwnMove(x: Float, y: Float): Pair<Int, Int>? {
        if (!isDragging) {
            // The move that crosses the slop returns no delta. Only later moves do.
            if (hypot(x - downX, y - downY) > slopPx) { isDragging = true; lastX = x; lastY = y }
            return null
        }
        // Deltas are truncated toward zero, and the fraction is not carried over because the last
        // point takes the full x and y.
        val dx = (x - lastX).toInt(); val dy = (y - lastY).toInt()
        lastX = x; lastY = y
        return dx to dy
    }

    /** ACTION_UP：返回这一次是否为拖拽（调用方据此决定是否触发点击），并清除状态。 */
    fun onUp(): Boolean { val wasDrag = isDragging; isDragging = false; return wasDrag }
}
