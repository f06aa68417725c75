package dev.nymph.auto.core.recorder

import kotlinx.serialization.Serializable

/** Một bước của macro. `kind` quyết định field nào có nghĩa. */
@Serializable
data class RecordEvent(
    /** Thời điểm (ms). */
    val atMs: Long = 0,

    /** Thứ tự bước. */
    val seq: Long = 0,

    val kind: RecordEventKind = RecordEventKind.CLICK,

    // ---- tap ----
    val node: RecordNode? = null,   // null → bấm theo tọa độ
    val x: Int = 0,
    val y: Int = 0,

    // ---- swipe / drag ----
    val x2: Int = 0,
    val y2: Int = 0,

    // ---- scroll ----
    val dx: Int = 0,
    val dy: Int = 0,

    // ---- type ----
    val text: String = "",

    // ---- key / back / home ----
    val keyName: String = "",

    // ---- context (đối chiếu lúc phát) ----
    /** Activity trước hành động. */
    val activityName: String = "",
    /** Kích thước màn lúc ghi. */
    val screenW: Int = 0,
    val screenH: Int = 0,
    /** Hướng xoay màn (Surface.ROTATION_*) lúc ghi. */
    val rotation: Int = 0,

    // ---- tham chiếu — ảnh/text anchor để re-find lúc phát ----
    /** Template match: ảnh base64 (rỗng nếu không dùng). */
    val templateB64: String = "",
    /** Tap theo chữ: OCR text (rỗng nếu không dùng). */
    val ocrText: String = "",

    // ---- runtime ----
    /** Số lần lặp cho bước này lúc phát. */
    val repeat: Int = 1,
) {
    /** Có mốc kích thước màn hợp lệ (cả rộng và cao > 0) không. */
    val hasScreen: Boolean get() = screenW > 0 && screenH > 0
}
