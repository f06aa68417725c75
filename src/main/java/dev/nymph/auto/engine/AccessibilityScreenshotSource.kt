/*
 * Supplies screen bitmaps from the accessibility service's screenshot call, wrapped in a failure
 * circuit breaker. grab() asks the service for a bitmap. Each null result raises failStreak and
 * records whether the service's last error was the secure-window code. The third consecutive null
 * sets a cooldown deadline, and until it passes grab() returns null without calling the service. A
 * success resets the streak, the log flag and the secure flag, and stamps lastAt, which
 * lastGrabAt() reports.
 */
package dev.nymph.auto.engine

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import dev.nymph.auto.core.log.RunLog

/**
 * 首选画面源：无障碍 takeScreenshot（Android 11+）。
 *
 * 失败处理：
 * - **失败熔断**：连续失败计数，达阈值进入 [COOLDOWN_MS] 冷却，期间 grab() 不调服务、
 *   直接返回 null；冷却到期自动恢复。常见原因：系统正在录屏/另一应用占用截图通道。
 * - 安全窗（支付/隐私页）：截图错误码为 6（FLAG_SECURE）时记入 [lastFailureWasSecure]，
 *   失败同样累计 → 触发熔断。
 */
class AccessibilityScreenshotSource(private val service: AutoClickService) : ScreenSource {

    /**
     * Checks the companion's static instance, not the constructor's service, so this can be false
     * even though a service object was passed in.
     */
    override val available: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            AutoClickService.instance != null

    override val unavailableReason: String
        get() = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.R ->
                "当前系统版本低于 Android 11，无障碍截图不可用（可用节点/文字类动作替代）"
            else -> "无障碍服务未连接"
        }

    override fun lastGrabAt(): Long = lastAt

    /**
     * Elapsed-realtime milliseconds of the last successful grab; stays 0 until the first success.
     */
    private var lastAt = 0L

    /** 上一次失败是否为 FLAG_SECURE 拦截（errorCode==6）—— 受限档的**正向判据**。 */
    var lastFailureWasSecure: Boolean = false
        private set

    private var failStreak = 0
    private var circuitOpenUntil = 0L
    private var circuitLogged = false

    override suspend fun grab(): Bitmap? {
        if (failStreak >= MAX_FAILS) {
            if (SystemClock.elapsedRealtime() < circuitOpenUntil) {
                // circuitLogged is cleared only on success, so the warning appears once per run of
                // failures, even when a half-open probe fails and the breaker reopens.
                if (!circuitLogged) {
                    circuitLogged = true
                    RunLog.w(
                        "Screen",
                        "无障碍截图连续失败 $failStreak 次，进入 ${COOLDOWN_MS / 1000}s 冷却" +
                            "（可能原因：系统正在录屏/其他应用占用截图、或当前窗口不允许截图）",
                    )
                }
                return null   // 冷却期内快速失败（不调服务），循环优雅等待
            }
            // 冷却到期：半开试探 —— 再失败一次即重新熔断
            failStreak = MAX_FAILS - 1
        }
        val bmp = service.screenshotBitmap()
        if (bmp == null) {
            failStreak++
            lastFailureWasSecure = service.lastScreenshotError == AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW  // FLAG_SECURE 正向判据
            if (lastFailureWasSecure) {
                RunLog.w("Screen", "当前窗口不允许截图（FLAG_SECURE，如支付/隐私页）——能力矩阵判为受限档：坐标可执行，语义吸附与闭环不可用")
            }
            if (failStreak >= MAX_FAILS) {
                circuitOpenUntil = SystemClock.elapsedRealtime() + COOLDOWN_MS
            }
        } else {
            failStreak = 0
            circuitLogged = false
            lastFailureWasSecure = false
            lastAt = SystemClock.elapsedRealtime()
        }
        return bmp
    }

    companion object {
        private const val MAX_FAILS = 3
        private const val COOLDOWN_MS = 3_000L
    }
}
