/*
 * Finds one object of a described COCO class in a bitmap using an on-device TFLite detector.
 * find() maps the description to a label and builds the detector lazily through ensure(), which
 * reads the model asset once via loadModel(). It then runs detection on Dispatchers.Default and
 * keeps the highest-scoring hit of that label that meets the caller's threshold and optional
 * region. A load failure sets failed, after which available is false and ensure() returns null
 * without retrying. close() drops the detector and buffer, so a later find() rebuilds them.
 */
package dev.nymph.auto.engine

import android.content.Context
import android.graphics.Bitmap
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.vision.CocoLabels
import java.io.Closeable
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

/**
 * 离线通用目标检测（EfficientDet-Lite0 / TFLite Task，COCO 80 类）。
 *
 * 模型随 app 打包（assets/models）。模型加载失败时 [available] 为 false。
 */
class AiDetector(private val context: Context) : Closeable {

    /** 本次进程内模型加载失败的工况（native so 对齐问题等）——快速失败避免反复重试。 */
    private var failed = false

    val available: Boolean get() = !failed

    private var detector: ObjectDetector? = null
    private var modelBuffer: ByteBuffer? = null

    /**
     * A cached detector is returned before failed is checked. Construction runs on
     * Dispatchers.Default, and any exception is caught and turned into null.
     */
    private suspend fun ensure(): ObjectDetector? {
        detector?.let { return it }
        if (failed) return null
        return withContext(Dispatchers.Default) {
            runCatching {
                // 阈值给到 FLOOR：这里只做地板过滤，按用户阈值的过滤发生在 find() 内。
                val opts = ObjectDetector.ObjectDetectorOptions.builder()
                    .setBaseOptions(BaseOptions.builder().setNumThreads(THREADS).build())
                    .setMaxResults(MAX_RESULTS)
                    .setScoreThreshold(FLOOR_THRESHOLD)
                    .build()
                ObjectDetector.createFromBufferAndOptions(loadModel(), opts)
                    .also { detector = it }
            }.onFailure { e ->
                failed = true   // 失败缓存：避免每次尝试都重新加载模型
                // Any LinkageError, which includes UnsatisfiedLinkError, adds a hint about native
                // library loading to the log line; other errors get no hint.
                val hint = if (e is UnsatisfiedLinkError || e is LinkageError)
                    "（疑似 native 库加载失败：16KB 页设备 / so 对齐不兼容；AI 找目标已降级）"
                else ""
                RunLog.e("AI", "目标检测模型加载失败（$MODEL_ASSET）$hint：${e.message}")
            }.getOrNull()
        }
    }

    private fun loadModel(): ByteBuffer {
        modelBuffer?.let { return it }
        // The whole asset is read, then flipped so the detector sees exactly its bytes.
        val buf = context.applicationContext.assets.open(MODEL_ASSET).use { stream ->
            val bytes = stream.readBytes()
            // A direct buffer is used; put leaves the position at the end, which is why the flip
            // follows.
            val buf = ByteBuffer.allocateDirect(bytes.size).put(bytes)
            (buf as Buffer).flip()
            buf
        }
        // Cached so that a second detector build within the same instance reuses the bytes instead
        // of rereading the asset; close() discards it.
        modelBuffer = buf
        return buf
    }

    /**
     * 在 [bmp] 上找 [description] 对应类别、得分 ≥ [threshold]% 的最高置信命中。
     * [regionFilter] 可选：只接受中心点满足谓词的命中。
     * 找不到 / 描述无法映射 / 模型不可用 / 检测出错 → null。
     */
    suspend fun find(
        description: String,
        threshold: Int,
        bmp: Bitmap,
        regionFilter: ((Int, Int) -> Boolean)? = null,
    ): AiHit? {
        val label = CocoLabels.resolve(description)
        if (label == null) {
            RunLog.w("AI", "描述「$description」无法映射到离线模型类别（COCO 80 类）")
            return null
        }
        val det = ensure() ?: return null
        // Checked after ensure(), so a recycled bitmap still triggers model loading but never
        // reaches detect().
        if (bmp.isRecycled) return null
        return withContext(Dispatchers.Default) {
            runCatching {
                val results = det.detect(TensorImage.fromBitmap(bmp))
                // Clamped then scaled: 0 or negative becomes 0.01, 60 becomes 0.6, 150 becomes
                // 1.0. The detector's 0.05 floor applies first, so a threshold of 1 still never
                // sees scores below 0.05.
                val th = (threshold.coerceIn(1, 100)) / 100f
                // Every category of every detection is paired with its box, and the label must
                // match exactly. The region filter sees the box centre truncated to Int, for
                // example 120.7 becomes 120. maxByOrNull yields null when nothing survives.
                results.asSequence()
                    .flatMap { detection -> detection.categories.asSequence().map { it to detection } }
                    .filter { (cat, _) -> cat.label == label && cat.score >= th }
                    .map { (cat, detection) ->
                        val box = detection.boundingBox
                        AiHit(box.centerX().toInt(), box.centerY().toInt(), cat.label, cat.score)
                    }
                    .filter { regionFilter?.invoke(it.cx, it.cy) ?: true }
                    .maxByOrNull { it.score }
            }.onFailure { e -> RunLog.e("AI", "检测执行失败：${e.message}") }.getOrNull()
        }
    }

    /**
     * Errors from closing the detector are swallowed. failed is left unchanged, so a failed load
     * stays failed after close.
     */
    override fun close() {
        runCatching { detector?.close() }
        detector = null
        modelBuffer = null
    }

    companion object {
        const val MODEL_ASSET = "models/efficientdet-lite0.tflite"
        private const val THREADS = 2
        /**
         * The detector returns at most 8 detections, so only objects among those can be matched in
         * find().
         */
        private const val MAX_RESULTS = 8
        private const val FLOOR_THRESHOLD = 0.05f
    }
}
