/*
 * Holds one read-only snapshot of what the Compose UI shows: permission flags, the script list and
 * search query, run and recording progress, device and app info, and settings for visual,
 * scene-guard and recognition tuning.
 */
package dev.nymph.auto.ui.compose

import android.os.Build
import dev.nymph.auto.core.runner.RecognitionTuning
import dev.nymph.auto.core.visual.VisualConfig

/**
 * Defaults describe the state before any data arrives: loading starts true, and sdk is read from
 * Build.VERSION.SDK_INT each time an instance is built without one.
 */
data class AppUiState(
    val loading: Boolean = true,
    val scripts: List<ScriptUi> = emptyList(),
    val query: String = "",
    val a11yOn: Boolean = false,
    val overlayOn: Boolean = false,
    // 通知权限是否已授予
    val notifyOn: Boolean = false,
    // 是否已忽略电池优化
    val batteryFree: Boolean = false,
    val running: Boolean = false,
    // 正在跑的任务名（空=无）
    val runningName: String = "",
    val recording: Boolean = false,
    // 录制进度：已录动作数 + 已录秒数
    val recordCount: Int = 0,
    val recordSeconds: Long = 0L,
    // 录制的脚本名（空=未录过）
    val recordName: String = "",
    // 设备信息：SDK 版本 / ABI
    val sdk: Int = Build.VERSION.SDK_INT,
    val abi: String = "",
    // 应用版本名
    val versionName: String = "",
    // 是否有待提示的崩溃记录
    val crashPending: Boolean = false,
    // 详细日志开关
    val verbose: Boolean = false,
    val visual: VisualConfig = VisualConfig(),
    // 场景守卫开关
    val sceneGuard: Boolean = true,
    // 识别调参
    val recognition: RecognitionTuning = RecognitionTuning(),
)
