package dev.nymph.auto.engine

import android.content.Context
import android.graphics.Bitmap
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.vision.TextBox

/**
 * OCR 引擎解析：ONNX 优先、ML Kit 作回退。
 *
 * 策略：[OnnxOcrEngine] 可用则用之，否则回退 [MlKitOcrEngine]，再否则返回不可用实现，
 * 由调用方走无障碍节点文本。三者同接口 [OcrEngine]。
 */
object OcrEngineFactory {

    @Volatile private var cached: OcrEngine? = null

    /** 解析可用 OCR；优先 ONNX，失败/不可用回退 ML Kit，再回退不可用实现。 */
    fun create(context: Context): OcrEngine {
        // 1) ONNX：可用则启用，否则释放
        val onnx = runCatching { OnnxOcrEngine(context.applicationContext) }.getOrNull()
        if (onnx != null && onnx.available) {
            RunLog.i("", ""); return onnx
        }
        runCatching { onnx?.close() }
        // 2) ML Kit 回退
        runCatching { MlKitOcrEngine() }.getOrNull()?.let {
            if (it.available) { RunLog.i("", ""); return it }
            runCatching { it.close() }
        }
        // 3) 无可用 OCR → 返回哑实现，由调用方走无障碍节点文本
        RunLog.i("", "无可用 OCR 通道，回退无障碍节点文本")
        return UnavailableOcr
    }

    /** 哑实现：永不可用、不识别；调用方据 [available] 走无障碍文本。 */
    private object UnavailableOcr : OcrEngine {
        override val available = false
        override suspend fun recognize(bmp: Bitmap): List<TextBox> = emptyList()
        override fun close() {}
    }
}
