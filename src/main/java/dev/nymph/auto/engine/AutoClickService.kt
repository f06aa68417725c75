/*
 * Runs the device side of the accessibility service. While connected it publishes itself through
 * the companion's instance and forwards every accessibility and key event to RecorderBus. It also
 * turns the platform's callback-based gesture and screenshot APIs into suspend functions that
 * return plain results. Callers first get the connected service from live(), then use frame() for
 * screen geometry, dispatch() and global() for input, and screenshotBitmap() for pixels. Unbind
 * and destroy both clear instance, so a null there means no input or capture channel is available.
 */
package dev.nymph.auto.engine

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.recorder.RecorderBus
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 无障碍服务：运行、录制、取点与找节点的设备侧。
 *
 * - 手势只走 [dispatch]，全局按键走 [global]；
 * - 节点树 [rootInActiveWindow]、截图 [screenshotBitmap]（Android 11+）、屏幕尺寸 [frame]；
 * - 收到的无障碍事件与按键事件交给 [RecorderBus]。
 */
class AutoClickService : AccessibilityService() {

    /** 屏幕尺寸（像素）与方向（Surface.ROTATION_*）。 */
    data class Frame(val width: Int, val height: Int, val rotation: Int)

    /** 上一次截图失败的错误码（6 = 当前窗口不允许截图）；成功时为 0。 */
    @Volatile var lastScreenshotError: Int = 0
        /**
         * Only the screenshot callbacks write this field. It is volatile because those callbacks
         * run on the main executor while readers may be on other threads.
         */
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Publishing the instance here is what makes live() return non-null. Before this callback,
        // no caller can reach the service.
        instance = this
        RunLog.i("Service", "无障碍服务已连接")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Every event is handed over unfiltered; RecorderBus ignores it itself when no recording
        // is running.
        RecorderBus.onEvent(event)
    }

    /** 按键只旁听给录制器，返回 false 放行。 */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        RecorderBus.onKey(event)
        // Returning false leaves the key unconsumed, so the foreground app still receives it.
        return false
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared here and again in onDestroy, so the reference is dropped whichever of the two
        // comes first.
        instance = null
        RunLog.i("Service", "无障碍服务已断开")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    fun rootInActiveWindow(): AccessibilityNodeInfo? = getRootInActiveWindow()

    /** 当前屏幕尺寸与方向；取不到为 null。 */
    fun frame(): Frame? {
        // The safe cast yields null instead of throwing if the window service is missing.
        val wm = getSystemService(WINDOW_SERVICE) as? WindowManager ?: return null
        @Suppress("DEPRECATION") val display = wm.defaultDisplay
        val m = DisplayMetrics()
        // Real metrics cover the whole display, system bars included, in its current orientation.
        // That is the same screen-pixel space that gestures are dispatched in.
        @Suppress("DEPRECATION") display.getRealMetrics(m)
        // A zero dimension means the display could not be measured. Returning null lets callers
        // fall back to other metrics.
        if (m.widthPixels <= 0 || m.heightPixels <= 0) return null
        return Frame(m.widthPixels, m.heightPixels, display.rotation)
    }

    /** 派发手势：完成为 true，被取消或系统拒绝为 false。 */
    suspend fun dispatch(gesture: GestureDescription): Boolean = suspendCancellableCoroutine { cont ->
        val callback = object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) {
                // isActive prevents a second resume, e.g. when the callback arrives after the
                // coroutine was cancelled.
                if (cont.isActive) cont.resume(true)
            }
            override fun onCancelled(gestureDescription: GestureDescription?) {
                if (cont.isActive) cont.resume(false)
            }
        }
        // dispatchGesture returns false when the system refuses the gesture outright, and then no
        // callback follows. Resuming here keeps the coroutine from hanging.
        if (!dispatchGesture(gesture, callback, null) && cont.isActive) cont.resume(false)
    }

    fun global(action: Int): Boolean = performGlobalAction(action)

    /**
     * 截当前屏为可读写的软件位图（Android 11+）；失败返回 null，错误码记入 [lastScreenshotError]。
     */
    suspend fun screenshotBitmap(): Bitmap? {
        // takeScreenshot exists only from API 30. Older devices get null, and lastScreenshotError
        // keeps its previous value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return suspendCancellableCoroutine { cont ->
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(result: ScreenshotResult) {
                    val buffer = result.hardwareBuffer
                    // 硬件位图不可读像素：复制成软件位图后回收
                    val bmp = runCatching {
                        // Copying to ARGB_8888 gives a software bitmap whose pixels can be read,
                        // and the hardware wrapper is recycled right after. Any exception leaves
                        // bmp null.
                        Bitmap.wrapHardwareBuffer(buffer, result.colorSpace)
                            ?.let { hw -> hw.copy(Bitmap.Config.ARGB_8888, false).also { hw.recycle() } }
                    }.getOrNull()
                    // The buffer is closed on every success callback, even when wrapping or
                    // copying failed.
                    buffer.close()
                    // A successful callback resets the error code even if bmp ended up null.
                    lastScreenshotError = 0
                    if (cont.isActive) cont.resume(bmp)
                }
                override fun onFailure(errorCode: Int) {
                    lastScreenshotError = errorCode
                    if (cont.isActive) cont.resume(null)
                }
            })
        }
    }

    /** 生效配置一行：事件类型、标志、反馈类型、通知间隔与能力位。 */
    fun effectiveConfig(): String {
        // serviceInfo is null until the service is connected.
        val info = serviceInfo ?: return "未连接"
        // Masks are printed in hex without padding, e.g. an eventTypes value of 32 appears as
        // events=0x20.
        return "events=0x${Integer.toHexString(info.eventTypes)} flags=0x${Integer.toHexString(info.flags)} " +
            "feedback=${info.feedbackType} timeout=${info.notificationTimeout}ms " +
            "capabilities=0x${Integer.toHexString(info.capabilities)}"
    }

    companion object {
        /** 已连接的服务实例；断开后为 null。 */
        @Volatile
        var instance: AutoClickService? = null
            private set

        fun live(): AutoClickService? = instance

        /** 用户是否已在系统设置中开启本服务。 */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, AutoClickService::class.java)
            val list = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The secure setting holds flattened component names separated by ':'. Each entry is
            // parsed and compared with this service's component; an entry that cannot be parsed
            // gives null and simply does not match.
            return list.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
