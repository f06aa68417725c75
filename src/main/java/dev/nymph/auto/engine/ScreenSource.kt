package dev.nymph.auto.engine

import android.graphics.Bitmap

/**
 * 截屏源抽象。
 */
interface ScreenSource {
    val available: Boolean
    val unavailableReason: String
    /** 取一帧位图；失败返回 null。 */
    suspend fun grab(): Bitmap?
    /** 最近一次取帧的时间戳。 */
    fun lastGrabAt(): Long
}
