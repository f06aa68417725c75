package dev.nymph.auto.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap

import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.ocr.OcrPostprocess
import dev.nymph.auto.core.vision.TextBox

import java.io.File
import java.io.FileOutputStream
import java.nio.FloatBuffer

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 轻量级离线中文 OCR：det + rec 两个 ONNX 模型 + ONNX Runtime。
 *
 * - 模型文件名固定为 det.onnx / rec.onnx / keys.txt，读取顺序：
 *   1) 应用私有目录 files/ocr/（替换文件即可更新模型，无需重装 app）；
 *   2) 内置 assets/ocr/（拷贝到 cacheDir 后读取）。
 * - 任一文件缺失/加载失败 => available=false；推理异常 => 返回空结果，均不抛出。
 * - 纯 CPU 运行，推理在 Dispatchers.Default 上执行；每次最多识别 40 个文本框。
 * - 仅输出识别文字 + bbox 中心。
 */
class OnnxOcrEngine(private val context: Context) : OcrEngine {

    private var ready = false
    private var env: OrtEnvironment? = null
    private var detSession: OrtSession? = null
    private var recSession: OrtSession? = null
    private var keys: List<String> = emptyList()
    private var detInputName = ""
    private var recInputName = ""
    private val dir = File(context.filesDir, "ocr")

    init {
        try {
            initSessions()
        } catch (t: Throwable) {
            // 初始化失败：保持不可用，recognize 返回空结果，不抛出。
            RunLog.w("OcrOnnx", "初始化失败，回退其他通道：${t.message}")
        }
    }

    override val available: Boolean get() = ready

    /** 加载三件模型/字典并构造会话；任一缺失即整体禁用离线 OCR。 */
    private fun initSessions() {
        val detFile = resolve("det.onnx")
        val recFile = resolve("rec.onnx")
        val keysFile = resolve("keys.txt")
        if (detFile == null || recFile == null || keysFile == null) {
            RunLog.i("OcrOnnx", "未检测到可插拔 OCR 模型（filesDir/ocr/ 或 assets/ocr/），离线 OCR 通道关闭")
            return
        }

        val e = OrtEnvironment.getEnvironment()
        val opt = OrtSession.SessionOptions().apply {
            // One to four threads are used, however many cores the device has.
            setIntraOpNumThreads(Runtime.getRuntime().availableProcessors().coerceIn(1, 4))
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        // 两个会话共享同一 env 与会话选项。
        val det = e.createSession(detFile.readBytes(), opt)
        val rec = runCatching { e.createSession(recFile.readBytes(), opt) }
            .onFailure { runCatching { det.close() }; runCatching { opt.close() } }.getOrThrow()
        detInputName = det.inputNames.firstOrNull() ?: ""
        recInputName = rec.inputNames.firstOrNull() ?: ""
        // Without input names the sessions are closed and ready stays false.
        if (detInputName.isEmpty() || recInputName.isEmpty()) {
            runCatching { det.close() }; runCatching { rec.close() }; runCatching { opt.close() }
            return
        }
        keys = OcrPostprocess.loadKeys(keysFile.readText(Charsets.UTF_8))
        env = e; detSession = det; recSession = rec
        // The sessions hold their own copy of the options.
        runCatching { opt.close() }
        // An empty dictionary keeps the engine unavailable even when both sessions loaded.
        ready = keys.isNotEmpty()
        RunLog.i("OcrOnnx", "离线 OCR 就绪（ONNX Runtime 1.31.1，字典 ${keys.size} 字，纯 CPU）")
    }

    /**
     * 模型三件套解析：先找私有目录 files/ocr/<name>，再找内置 assets/ocr/<name>。
     * 都缺失返回 null（缺任一文件 => 整体禁用离线 OCR）。
     */
    private fun resolve(name: String): File? {
        // 私有目录优先（可手动替换以升级模型，不必重打 apk）
        val privateFile = File(dir, name)
        // A zero-length private file counts as absent and falls back to assets.
        if (privateFile.isFile && privateFile.length() > 0) return privateFile
        // 内置兜底：拷贝到 cacheDir 后使用（assets 不能直接当 File 读）
        return try {
            // The cache copy is overwritten on every resolve call.
            val copy = File(context.cacheDir, "ocr_" + name)
            context.assets.open("ocr/" + name).use { input ->
                FileOutputStream(copy).use { output -> input.copyTo(output) }
            }
            copy
        } catch (t: Throwable) {
            null
        }
    }

    override suspend fun recognize(bmp: Bitmap): List<TextBox> = withContext(Dispatchers.Default) {
        // 防御式 skip：不可用/无效位图/零尺寸一律空列表，不进 native
        if (!ready || bmp.isRecycled || bmp.width <= 0 || bmp.height <= 0) return@withContext emptyList()
        val e = env ?: return@withContext emptyList()
        val det = detSession ?: return@withContext emptyList()
        val rec = recSession ?: return@withContext emptyList()
        runCatching { runPipeline(e, det, rec, bmp) }.getOrElse {
            RunLog.w("OcrOnnx", "识别失败：${it.message}")
            emptyList()
        }
    }

    /** 检测 + 裁剪送识别的完整流水线（全程同步）。 */
    private fun runPipeline(
        e: OrtEnvironment,
        det: OrtSession,
        rec: OrtSession,
        bmp: Bitmap,
    ): List<TextBox> {
        // 检测分辨率：长边缩放到 640，每边取 32 的倍数（检测模型所需）且至少 32，控制总耗时
        val maxSide = 640
        // The long side is scaled to exactly 640, and short images are scaled up; each side is then
        // rounded to the nearest multiple of 32. For example, 1280x720 scales to 640x360 and gives
        // a 640x352 input, 320x470 scales to 435.7x640 and gives 448x640, and 100x50 gives 640x320.
        val scale = maxSide.toDouble() / max(bmp.width, bmp.height)
        // The floor of 32 matters for very thin images. For example, 2000x20 would scale to 640x6,
        // so the height is raised to 32. Boxes map back per side with bmp / map size.
        val detW = ((bmp.width * scale / 32).roundToInt() * 32).coerceAtLeast(32)
        val detH = ((bmp.height * scale / 32).roundToInt() * 32).coerceAtLeast(32)
        val detBitmap = Bitmap.createScaledBitmap(bmp, detW, detH, true)

        // det 输入：[1,3,H,W]，归一化：(x/255 - 0.5)/0.5
        val detSource = bitmapToChw(detBitmap)
        // createScaledBitmap can return the same instance when the size already matches, and the
        // caller's bitmap must not be recycled.
        if (detBitmap !== bmp) detBitmap.recycle()
        val detTensor = OnnxTensor.createTensor(e, FloatBuffer.wrap(detSource), longArrayOf(1, 3, detH.toLong(), detW.toLong()))
        // Both are assigned inside the try, and nested finally blocks close the result and the
        // tensor even when run or flatten throws.
        val probs: FloatArray
        val mapDims: IntArray  // [..., mapH, mapW]
        try {
            val detResult = det.run(mapOf(detInputName to detTensor))
            try {
                val flat = OcrPostprocess.flatten(detResult[0].value)
                probs = flat.first
                mapDims = flat.second
            } finally {
                detResult.close()
            }
        } finally {
            detTensor.close()
        }
        // The last two dimensions are taken as height and width. A shape with fewer than two
        // dimensions gives 0 and ends with an empty list.
        val mapW = mapDims.lastOrNull() ?: 0
        val mapH = if (mapDims.size >= 2) mapDims[mapDims.size - 2] else 0
        if (mapW <= 0 || mapH <= 0) return emptyList()

        // 概率图 => 文本框（概率图坐标系）
        val boxes = OcrPostprocess.boxesFromProbabilityMap(probs, mapW, mapH)

        // 逐框裁剪缩放识别；上限防止极端文字页拖慢总耗时
        val out = ArrayList<TextBox>()
        val maxBoxes = 40
        // Only the first 40 boxes from the post-processing order are recognized, and the rest are
        // dropped.
        for (box in boxes.take(maxBoxes)) {
            // 概率图只标出收缩后的文字核心：先按 DB 的 unclip 比 1.5 外扩 d = 面积×1.5/周长
            val d = box.width * box.height * 3 / (4 * (box.width + box.height))
            // 概率图坐标 => 检测输入坐标 => 原图坐标（含边界夹取）
            val x0 = ((box.left - d) * bmp.width / mapW).coerceIn(0, bmp.width - 1)
            val y0 = ((box.top - d) * bmp.height / mapH).coerceIn(0, bmp.height - 1)
            val x1 = ((box.right + d) * bmp.width / mapW).coerceIn(x0 + 1, bmp.width)
            val y1 = ((box.bottom + d) * bmp.height / mapH).coerceIn(y0 + 1, bmp.height)
            val text = recognizeLine(e, rec, bmp, x0, y0, x1, y1)
            if (text.isNotBlank()) {
                out.add(TextBox(text, (x0 + x1) / 2, (y0 + y1) / 2))
            }
        }
        return out
    }

    /** 裁剪一个文本框送识别：固定高 48、按原比例定宽。 */
    private fun recognizeLine(
        e: OrtEnvironment,
        rec: OrtSession,
        bmp: Bitmap,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
    ): String {
        val w = (x1 - x0).coerceAtLeast(1)
        val h = (y1 - y0).coerceAtLeast(1)
        val crop = Bitmap.createBitmap(bmp, x0, y0, w, h)
        val recH = 48
        // 宽度按原长宽比缩放，夹在 [32, 640]
        val recW = (w * recH.toDouble() / h).toInt().coerceIn(32, 640)
        val resized = Bitmap.createScaledBitmap(crop, recW, recH, true)
        // An immutable bitmap cropped whole is returned as itself, and the caller's bitmap stays.
        if (resized !== crop && crop !== bmp) crop.recycle()
        val source = bitmapToChw(resized)
        if (resized !== bmp) resized.recycle()
        val input = OnnxTensor.createTensor(e, FloatBuffer.wrap(source), longArrayOf(1, 3, recH.toLong(), recW.toLong()))
        try {
            val result = rec.run(mapOf(recInputName to input))
            try {
                // 识别输出 [1, T, C]（或展平后等价），对字典做 CTC 贪心
                val flat = OcrPostprocess.flatten(result[0].value)
                // T is the second-to-last dimension and C is the last one. A single-dimension
                // shape makes the index -1, so getOrNull returns null and the result is "".
                val t = flat.second.getOrNull(flat.second.size - 2) ?: 0
                val c = flat.second.lastOrNull() ?: 0
                if (t <= 0 || c <= 0) return ""
                return OcrPostprocess.ctcGreedy(flat.first, t, c, keys)
            } finally {
                result.close()
            }
        } finally {
            input.close()
        }
    }

    /** Bitmap => CHW float，归一化 (x/255 - 0.5)/0.5。 */
    private fun bitmapToChw(bmp: Bitmap): FloatArray {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val chw = FloatArray(3 * w * h)
        val plane = w * h
        for (i in pixels.indices) {
            val p = pixels[i]
            // Alpha is dropped. Each channel maps 0..255 to -1..1, so 255 becomes 1.0 and 0
            // becomes -1.0.
            val r = (((p shr 16) and 0xFF) / 255f - 0.5f) / 0.5f
            val g = (((p shr 8) and 0xFF) / 255f - 0.5f) / 0.5f
            val b = ((p and 0xFF) / 255f - 0.5f) / 0.5f
            // The layout is planar: all R values come first, then all G values at offset w*h, then
            // all B values at offset 2*w*h.
            chw[i] = r
            chw[plane + i] = g
            chw[plane * 2 + i] = b
        }
        return chw
    }

    override fun close() {
        // ready is cleared first, so later recognize calls return empty before touching the
        // sessions.
        ready = false
        runCatching { detSession?.close() }
        runCatching { recSession?.close() }
        detSession = null
        recSession = null
    }
}
