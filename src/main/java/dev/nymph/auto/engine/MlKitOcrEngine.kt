package dev.nymph.auto.engine

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.vision.TextBox
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * OCR 引擎（支持中文）：Google ML Kit 中文模型。
 *
 * 调用失败时异常被吞掉并返回空列表，不中断调用方流程。
 */
class MlKitOcrEngine : OcrEngine {

    // 懒加载：首次使用时才构建客户端。
    private val recognizer: TextRecognizer by lazy {
        // If building throws, lazy caches nothing and retries on the next access, so available
        // stays false until a build succeeds.
        TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    }

    // 能成功构建客户端即视为可用。
    override val available: Boolean get() = runCatching { recognizer }.isSuccess

    override suspend fun recognize(bmp: Bitmap): List<TextBox> =
        suspendCancellableCoroutine { cont ->
            if (bmp.isRecycled) {
                // A recycled bitmap cannot be read, so return no results at once.
                cont.resume(emptyList()); return@suspendCancellableCoroutine
            }
            // Rotation 0 treats the bitmap as upright; any fromBitmap failure also yields an empty
            // list.
            val image = runCatching { InputImage.fromBitmap(bmp, 0) }.getOrNull()
            if (image == null) {
                cont.resume(emptyList()); return@suspendCancellableCoroutine
            }
            // Task→协程桥接。
            recognizer.process(image)
                .addOnSuccessListener { visionText ->
                    val out = ArrayList<TextBox>()
                    for (block in visionText.textBlocks) {
                        for (line in block.lines) {
                            // Lines without a bounding box have no tap point and are dropped. Box
                            // (10,20)-(110,60) gives centre (60,40).
                            val b = line.boundingBox ?: continue
                            val t = line.text
                            if (t.isNotBlank()) {
                                // 整行为一文本块，以矩形中心作为坐标。
                                out.add(TextBox(t, b.centerX(), b.centerY()))
                            }
                        }
                    }
                    // Only one listener resumes; if the coroutine was cancelled meanwhile, the
                    // resume is ignored.
                    cont.resume(out)
                }
                .addOnFailureListener { e ->
                    // 记录原因后返回空列表。
                    RunLog.w("OCR", "识别失败（模型未就绪或无 GMS，已回退节点文本）：${e.message}")
                    cont.resume(emptyList())
                }
        }

    override fun close() {
        // Reading recognizer builds the client if it was never used; close errors are swallowed.
        runCatching { recognizer.close() }
    }
}
