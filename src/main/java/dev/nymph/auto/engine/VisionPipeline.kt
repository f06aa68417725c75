/*
 * Captures screen frames and answers vision queries against them: template image matching,
 * accessibility node lookup with an OCR fallback, AI object detection and color search. All
 * queries share one cached Bitmap, which is regrabbed under a mutex once it is missing, recycled
 * or older than the TTL, and invalidateFrame or close drops it. Image and color queries go through
 * screenImage, which masks this app's overlay rectangles before matching. Region bounds are
 * percentages that are scaled to pixels against the current frame size.
 */
package dev.nymph.auto.engine

import android.graphics.Bitmap
import android.os.SystemClock
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.ImageFilter
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.vision.ImageFilters
import dev.nymph.auto.core.vision.ImageFinder
import dev.nymph.auto.core.vision.ImageMask
import dev.nymph.auto.core.vision.TextSearch
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 视觉流水线。找图 / 找节点 / 全屏 OCR 查文字 / AI 目标 / 找颜色。
 *
 * 截图帧在 [FRAME_TTL_MS] 内复用，取帧由 [frameLock] 串行。
 */
class VisionPipeline(
    private val screenSource: ScreenSource,
    private val nodeFinder: NodeFinder,
    private val ocr: OcrEngine? = null,
    private val ai: AiDetector? = null,
    /** 本 App 自绘覆盖层的屏幕位置（0-100%），截图后遮盖，避免找图/找色命中自身界面 */
    private val selfOverlayRects: () -> List<ImageMask.RectPct> = { emptyList() }
) {
    // The pipeline owns this bitmap and recycles it when it is replaced or invalidated, so a frame
    // obtained earlier can become recycled after a later refresh.
    private var cachedFrame: Bitmap? = null
    private var cachedAt = 0L
    /** 串行取帧，防止抓帧与回收交错 */
    private val frameLock = Mutex()

    /**
     * 懒取一帧：连续多次视觉指令复用同一帧。
     * 无缓存、已回收或超过 [FRAME_TTL_MS] 时先回收旧帧再重抓。
     */
    private suspend fun frame(): Bitmap? = frameLock.withLock {
        val now = SystemClock.elapsedRealtime()
        val f = cachedFrame
        // The TTL check is strict: for a frame cached at t=1000, a call at t=1400 reuses it and a
        // call at t=1401 regrabs.
        if (f == null || f.isRecycled || now - cachedAt > FRAME_TTL_MS) {
            if (f != null) runCatching { f.recycle() }
            // A null grab is cached as null, so the next call tries to grab again instead of
            // reusing it.
            val fresh = screenSource.grab()
            cachedFrame = fresh
            cachedAt = now
            return@withLock fresh
        }
        f
    }

    /**
     * 清帧缓存并回收旧帧：强制下次视觉指令重抓最新截图。
     */
    fun invalidateFrame() {
        val f = cachedFrame
        // The reference is cleared before recycling, so the next frame() call sees no cache and
        // grabs a fresh screenshot.
        cachedFrame = null
        runCatching { f?.recycle() }
    }

    /** 释放缓存的帧 */
    fun close() = invalidateFrame()

    /** 转为核心图像并遮盖本 App 自己的叠层，供找图/找色使用 */
    private fun screenImage(bmp: Bitmap): ImageFinder.Image {
        val img = bmp.toCoreImage()
        // If the overlay provider throws, matching goes ahead without any masking.
        val over = runCatching { selfOverlayRects() }.getOrElse { emptyList() }
        if (over.isNotEmpty()) ImageMask.suppress(img, over)
        return img
    }

    // Returns null when no frame is available or the template fails to decode. The same filters
    // are applied to both images so that they are compared in the same processed form.
    suspend fun findImage(templateB64: String, region: Region, minSimilar: Int,
                          refDpi: Double, curDensity: Double,
                          filters: List<ImageFilter> = emptyList()): ImageFinder.Hit? {
        val frame = frame() ?: return null
        val screen = screenImage(frame)
        val template = ImageOps.decodeBase64(templateB64) ?: return null
        return ImageFinder.find(
            ImageFilters.apply(screen, filters),
            ImageFilters.apply(template, filters),
            region.leftPct, region.topPct, region.rightPct, region.bottomPct,
            minSimilar, refDpi, curDensity
        )
    }

    /**
     * 找图失败时存一份当前帧 PNG，返回绝对路径（供日志定位原因）；取帧、写文件或压缩失败时返回 null。
     * 目录内按修改时间滚动清理，连同新文件最多保留 KEEP 份。
     */
    suspend fun dumpFrame(dir: File, tag: String): String? {
        // Any failure while getting the frame turns into null, so dumping never throws from frame
        // acquisition.
        val frame = runCatching { frame() }.getOrNull() ?: return null
        runCatching { dir.mkdirs() }
        return try {
            // 删最旧的文件给新帧腾位，总数不超过 KEEP
            val files = dir.listFiles()?.sortedBy { it.lastModified() } ?: emptyList()
            // Worked example with KEEP=5 and 7 existing files: take(7-4) deletes the 3 oldest,
            // which leaves 4 files plus the new one, 5 in total.
            if (files.size >= KEEP) files.take(files.size - (KEEP - 1)).forEach { runCatching { it.delete() } }
            // Any character that is not a word character, a CJK ideograph, a parenthesis, a
            // bracket, an underscore or a hyphen becomes "_". The result is capped at 48
            // characters, and the millisecond timestamp keeps file names distinct.
            val safe = tag.replace(Regex("[^\\w一-龥（）()\\[\\]_-]"), "_").take(48)
            val path = File(dir, "miss_${safe}_${System.currentTimeMillis()}.png")
            val ok = FileOutputStream(path).use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (ok) path.absolutePath else null
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val FRAME_TTL_MS = 400L
        private const val KEEP = 5
        private const val OCR_TIMEOUT_MS = 20_000L
    }

    // Thin wrapper over findImage. Its defaults are refDpi 0.0 and curDensity 1.0.
    suspend fun imageExists(templateB64: String, region: Region, minSimilar: Int,
                            filters: List<ImageFilter> = emptyList(),
                            refDpi: Double = 0.0, curDensity: Double = 1.0): Boolean =
        findImage(templateB64, region, minSimilar, refDpi, curDensity, filters) != null

    /** 诊断用：算区域内最高匹配分（不卡阈值），-1=取帧/解码失败（供阈值校准） */
    suspend fun diagnoseImage(templateB64: String, region: Region,
                              filters: List<ImageFilter> = emptyList(),
                              refDpi: Double = 0.0, curDensity: Double = 1.0): Double {
        // Follows the same steps as findImage but returns the best score without applying a
        // threshold. The value -1.0 marks a failed frame grab or template decode.
        val frame = frame() ?: return -1.0
        val screen = screenImage(frame)
        val template = ImageOps.decodeBase64(templateB64) ?: return -1.0
        return ImageFinder.bestScore(
            ImageFilters.apply(screen, filters),
            ImageFilters.apply(template, filters),
            region.leftPct, region.topPct, region.rightPct, region.bottomPct,
            refDpi, curDensity)
    }

    /** 按 id / 类名 / 文本 / 深度范围找控件节点 */
    fun findNode(id: String, className: String, text: String, depthMin: Int, depthMax: Int): NodeHit? {
        return nodeFinder.find(id, className, text, depthMin, depthMax)
    }

    suspend fun findTextNode(text: String, regex: Boolean, ocrFallback: Boolean = true): NodeHit? {
        // The accessibility node search runs first. OCR is used only when the fallback is enabled
        // and an engine reports itself available.
        nodeFinder.findByText(text, regex)?.let { return it }
        if (!ocrFallback) return null
        val engine = ocr?.takeIf { it.available } ?: return null
        val frame = frame() ?: return null
        // OCR 模型若仍在后台下载会阻塞，加超时不让单次找文字无限卡死
        val boxes = withTimeoutOrNull(OCR_TIMEOUT_MS) { engine.recognize(frame) } ?: run {
            RunLog.w("OCR", "识别超时（20s，模型可能仍在下载）"); emptyList()
        }
        if (boxes.isEmpty()) return null
        val best = TextSearch.matchBest(text, regex, boxes) ?: return null
        // The hit is built from the center and text of the best-matching OCR box, with fixed
        // values for the remaining fields.
        return NodeHit(best.cx, best.cy, best.text, "", "ocr", -1)
    }

    /**
     * 找 AI 目标：截图交给 AI 组件检测，流水线只给原始截图 + 区域判定闭包（像素坐标 → 是否落在区域内）。
     */
    suspend fun findAiObject(description: String, threshold: Int, region: Region): AiHit? {
        val engine = ai?.takeIf { it.available } ?: return null
        val frame = frame() ?: return null
        return engine.find(description, threshold, frame) { x, y ->
            val pctX = x * 100.0 / frame.width
            val pctY = y * 100.0 / frame.height
            pctX in region.leftPct..region.rightPct && pctY in region.topPct..region.bottomPct
        }
    }

    /**
     * 找颜色。两种模式同一函数，按参数分支：
     * - 坐标模式：coordX/coordY ≥0（0-100 百分比）→ 只判该点，命中返回该点像素坐标；
     * - 搜索模式：坐标缺省 -1 → 在区域内逐行搜索，返回首个命中像素坐标。
     */
    suspend fun findColor(color: Long, similarity: Int, region: Region,
                          coordX: Double = -1.0, coordY: Double = -1.0): Pair<Int, Int>? {
        val frame = frame() ?: return null
        val img = screenImage(frame)           // 含自绘覆盖遮盖，防误中自身界面
        // Rejects an empty image or a pixel array shorter than width*height, so that every index
        // computed below stays in range.
        if (img.width <= 0 || img.height <= 0 || img.argb.size.toLong() < img.width.toLong() * img.height) return null
        // toInt keeps the low 32 bits. Only the RGB channels are compared, and alpha is ignored.
        val c = color.toInt()
        val tr = (c shr 16) and 0xFF
        val tg = (c shr 8) and 0xFF
        val tb = c and 0xFF
        // Similarity is clamped to 1..100 and turned into a per-channel tolerance. A similarity of
        // 90 gives 30, 100 gives 0 (an exact match), and 1 gives 297, which accepts any color.
        val tol = (100 - similarity.coerceIn(1, 100)) * 3

        // 坐标模式：只判该点
        if (coordX >= 0 && coordY >= 0) {
            // The point is mapped to frame pixels, and colorMatch rejects it when it falls outside
            // the image. For example, coordX=100 maps to x=width.
            val x = (coordX / 100.0 * img.width).toInt()
            val y = (coordY / 100.0 * img.height).toInt()
            return if (colorMatch(img, x, y, tr, tg, tb, tol)) x to y else null
        }

        // 搜索模式：区域内首个命中（截图原分辨率像素）
        val l = ((region.leftPct / 100.0 * img.width).toInt()).coerceIn(0, img.width - 1)
        val t = ((region.topPct / 100.0 * img.height).toInt()).coerceIn(0, img.height - 1)
        val r = ((region.rightPct / 100.0 * img.width).toInt()).coerceIn(l + 1, img.width)
        val b = ((region.bottomPct / 100.0 * img.height).toInt()).coerceIn(t + 1, img.height)

        // The scan is row-major, so the hit returned is the topmost one, and within that row the
        // leftmost.
        for (y in t until b) {
            for (x in l until r) {
                val p = img.argb[y * img.width + x]
                if (abs(((p shr 16) and 0xFF) - tr) <= tol &&
                    abs(((p shr 8) and 0xFF) - tg) <= tol &&
                    abs((p and 0xFF) - tb) <= tol) return x to y
            }
        }
        return null
    }

    // Applies the same per-channel tolerance test as the search loop, with a bounds check added
    // for single-point queries.
    private fun colorMatch(img: ImageFinder.Image, x: Int, y: Int, tr: Int, tg: Int, tb: Int, tol: Int): Boolean {
        if (x < 0 || y < 0 || x >= img.width || y >= img.height) return false
        val p = img.argb[y * img.width + x]
        return abs(((p shr 16) and 0xFF) - tr) <= tol &&
               abs(((p shr 8) and 0xFF) - tg) <= tol &&
               abs((p and 0xFF) - tb) <= tol
    }
}
