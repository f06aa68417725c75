/*
 * Stores recognition tuning in the shared "nymphauto" preferences file, with one key per
 * RecognitionTuning field. load reads each key with its default and returns the sanitized result.
 * save sanitizes before writing, so the stored values and the loaded values pass the same bounds.
 */
package dev.nymph.auto.visual

import android.content.Context
import dev.nymph.auto.core.runner.PollMode
import dev.nymph.auto.core.runner.RecognitionTuning

/**
 * 识别行为设置的持久化——与 [VisualSettings] 存于同一 SharedPreferences 文件。读取失败时轮询模式回退
 * FRAME_33，其余缺省：33ms、预测/裁切开、重试窗口 2000ms、条件失败等待 0。读出与写入前都经 sanitize。
 */
object RecognitionSettings {
    /**
     * The poll mode is stored as the enum name string, and load parses it back with valueOf.
     */
    private const val K_MODE = "recog_poll_mode"
    private const val K_CUSTOM = "recog_custom_ms"
    private const val K_MOTION = "recog_motion"
    private const val K_NARROW = "recog_narrow"
    private const val K_RETRY = "recog_retry_window"
    private const val K_COND_WAIT = "recog_cond_wait"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nymphauto", Context.MODE_PRIVATE)

    /**
     * If the stored name matches no PollMode constant, valueOf throws. runCatching turns that into
     * FRAME_33, so one bad value does not fail the whole load.
     */
    fun load(ctx: Context): RecognitionTuning = prefs(ctx).run {
        RecognitionTuning(
            pollMode = runCatching { PollMode.valueOf(getString(K_MODE, PollMode.FRAME_33.name) ?: PollMode.FRAME_33.name) }
                .getOrDefault(PollMode.FRAME_33),
            customIntervalMs = getLong(K_CUSTOM, 33L),
            motionPrediction = getBoolean(K_MOTION, true),
            narrowRoi = getBoolean(K_NARROW, true),
            retryWindowMs = getLong(K_RETRY, 2000L),
            conditionFailWaitMs = getLong(K_COND_WAIT, 0L),
        ).sanitized()
    }

    fun save(ctx: Context, cfg: RecognitionTuning) {
        // Writing the sanitized copy means a later load sees values that sanitizing again would
        // leave unchanged.
        val c = cfg.sanitized()
        // Every field goes into one editor and one apply. The change lands in memory at once and
        // is written to disk in the background, with no error reported.
        prefs(ctx).edit()
            .putString(K_MODE, c.pollMode.name)
            .putLong(K_CUSTOM, c.customIntervalMs)
            .putBoolean(K_MOTION, c.motionPrediction)
            .putBoolean(K_NARROW, c.narrowRoi)
            .putLong(K_RETRY, c.retryWindowMs)
            .putLong(K_COND_WAIT, c.conditionFailWaitMs)
            .apply()
    }
}
