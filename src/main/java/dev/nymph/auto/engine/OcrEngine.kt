package dev.nymph.auto.engine

import android.graphics.Bitmap
import dev.nymph.auto.core.vision.TextBox

/** OCR 引擎统一接口 */
interface OcrEngine {
    val available: Boolean
    suspend fun recognize(bmp: Bitmap): List<TextBox>
    fun close()
}
