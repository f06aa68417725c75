/*
 * Records one session's events in order, and has a background coroutine enrich click and
 * long-click events that have no usable view id or text label: it takes a screenshot, crops a
 * template around the node bounds and runs OCR near the tap point. start() resets the list and
 * launches the consumer. accept() appends under the lock and queues the events that qualify.
 * finish() closes the queue, waits a bounded time for the consumer, then compiles a snapshot. The
 * caller's thread and the consumer share the event list through one lock, and an enriched copy
 * replaces its original by matching seq.
 */
package dev.nymph.auto.recorder

import android.graphics.Bitmap
import android.util.Base64
import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.recorder.AnchorSelector
import dev.nymph.auto.core.recorder.RecordCompiler
import dev.nymph.auto.core.recorder.RecordEvent
import dev.nymph.auto.core.recorder.RecordEventKind
import dev.nymph.auto.core.recorder.RecordNode
import dev.nymph.auto.core.recorder.RecordReport
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * 录制会话（一次录制的生命周期）。
 *
 * 负责采集事件、维护有序列表，并把"需要富化的事件"（既无 viewId 也无文本标签的点击/长按）丢给独立的 Channel，
 * 由 consumer 协程按序处理（截屏 → 裁模板 + 近点 OCR）。所有富化串行，不阻塞事件流采集。
 */
class RecordingSession(
    private val scope: CoroutineScope,
    /** 富化依赖（截屏 + OCR）。传 null 跳过富化。 */
    private val enhancer: Enhancer?,
    private val onEventCount: (Int) -> Unit,
) {
    interface Enhancer {
        /** 截当前屏为 Bitmap（异步）。 */
        suspend fun screenshot(): Bitmap?
        /** 在点 (x,y) 附近 OCR 识别可见文字。 */
        suspend fun ocrNear(bmp: Bitmap, x: Int, y: Int): String?
    }

    /**
     * Guards every read and write of events, which both the caller and the enrichment coroutine
     * touch.
     */
    private val lock = Any()
    private var events = mutableListOf<RecordEvent>()
    @Volatile private var active = false

    /**
     * Unlimited capacity means trySend never fails for lack of room. After finish closes the
     * channel, sends fail quietly.
     */
    private val enhanceQueue = Channel<RecordEvent>(capacity = Channel.UNLIMITED)
    private var enhanceJob: Job? = null
    /**
     * Counted down in the consumer's finally block, so finish is released both when the loop
     * drains normally and when the job is cancelled.
     */
    private var drained = CountDownLatch(1)

    fun start() {
        synchronized(lock) { events = mutableListOf(); active = true }
        drained = CountDownLatch(1)
        enhanceJob = scope.launch(Dispatchers.Default) {
            try {
                for (e in enhanceQueue) {
                    // Failures are swallowed per event, so one bad screenshot or OCR call does not
                    // end the consumer loop.
                    runCatching { enhance(e) }
                }
            } finally {
                drained.countDown()
            }
        }
    }

    /** 采集一个事件：追加到列表；需富化的丢进 Channel。 */
    fun accept(e: RecordEvent) {
        if (!active) return
        val count = synchronized(lock) {
            events.add(e)
            events.size
        }
        // Logs on the 1st, 10th, 20th and every later tenth event, so long recordings do not flood
        // the log.
        if (count == 1 || count % 10 == 0) {
            RunLog.i("Record", "已记录 $count 个事件（最新 ${e.kind.name}）")
        }
        runCatching { onEventCount(count) }
        if (needsEnhance(e) && enhancer != null) {
            enhanceQueue.trySend(e)
        }
    }

    private fun needsEnhance(e: RecordEvent): Boolean {
        // 点击类 ONLY：仅无节点、或节点既无 viewId 又无文本标签的点击点才富化。
        if (e.kind != RecordEventKind.CLICK && e.kind != RecordEventKind.LONG_CLICK) return false
        val node = e.node
        // && binds tighter than ||, so this reads as "no node, or a node with a blank viewId and a
        // blank label", and in either case the event must also have screen coordinates.
        return (node == null || node.viewId.isBlank() && AnchorSelector.pickNodeLabel(node).isBlank())
            && e.hasScreen // 必须有屏坐标才能富化
    }

    /** 截屏 → 裁 bounds 附近区域作模板 + 近点 OCR → 写回事件。独立协程串行访问。 */
    private suspend fun enhance(e: RecordEvent) {
        val enhancer = enhancer ?: return
        val bmp = enhancer.screenshot() ?: return
        try {
            val node = e.node ?: RecordNode()
            val bb = node.bounds
            val template = if (bb.valid) cropTemplate(bmp, bb.left, bb.top, bb.right, bb.bottom) else ""
            val ocr = if (e.hasScreen) runCatching { enhancer.ocrNear(bmp, e.x, e.y) }.getOrDefault("") else ""
            val enriched = e.copy(templateB64 = template, ocrText = ocr ?: "")
            synchronized(lock) {
                // The match uses seq rather than index because undo may have shifted the list. If
                // the event was undone, i is -1 and the enriched copy is dropped.
                val i = events.indexOfFirst { it.seq == e.seq }
                if (i >= 0) events[i] = enriched
            }
        } finally {
            // Recycle the screenshot whether or not enhancement succeeded.
            runCatching { if (!bmp.isRecycled) bmp.recycle() }
        }
    }

    private fun cropTemplate(bmp: Bitmap, l: Int, t: Int, r: Int, b: Int): String {
        val pad = 12
        val left = (l - pad).coerceAtLeast(0)
        val top = (t - pad).coerceAtLeast(0)
        val right = (r + pad).coerceAtMost(bmp.width)
        val bottom = (b + pad).coerceAtMost(bmp.height)
        // The range is empty when the padded bounds lie wholly outside the bitmap, for example
        // when left has been clamped beyond the image width.
        if (right <= left || bottom <= top) return ""
        return runCatching {
            // Downscale so the longer side is at most 160px.
            val maxSide = 160
            val w0 = right - left
            val h0 = bottom - top
            // For example, a 400x100 crop gives scale 0.4 and becomes 160x40. Crops already within
            // 160px keep scale 1.0 and are not resized.
            val scale = min(1.0, maxSide.toDouble() / maxOf(w0, h0).toDouble())
            val crop = Bitmap.createBitmap(bmp, left, top, w0, h0)
            val cropped = if (scale < 1.0) {
                val sw = (w0 * scale).toInt().coerceAtLeast(1)
                val sh = (h0 * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(crop, sw, sh, true)
                // createScaledBitmap can return its input unchanged, so the crop is recycled only
                // when a distinct scaled copy exists.
                if (scaled !== crop && crop !== bmp) crop.recycle()
                scaled
            } else crop
            val bytes = ByteArrayOutputStream().use {
                // PNG is lossless, so the quality value 90 has no effect on the output.
                cropped.compress(Bitmap.CompressFormat.PNG, 90, it)
                it.toByteArray()
            }
            runCatching { if (cropped !== bmp) cropped.recycle() }
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }.getOrElse { RunLog.w("Record", "模板裁剪失败：${it.message}"); "" }
    }

    /** 撤销最后一个事件。 */
    fun undo(): Boolean = synchronized(lock) {
        if (events.isEmpty()) return@synchronized false
        events.removeAt(events.lastIndex); true
    }

    /** 结束：排空富化 consumer → 合编为脚本 + 报告。 */
    fun finish(name: String, compiler: RecordCompiler = RecordCompiler()): Pair<Script, RecordReport> {
        active = false
        enhanceQueue.close()
        // await returns false on timeout, and an interrupt also maps to false. Either way the
        // consumer is cancelled, and compilation goes ahead with whatever enrichment has already
        // been written back.
        runCatching { drained.await(FINISH_DRAIN_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false).also {
            if (!it) enhanceJob?.cancel() // 排空超时 → 强停，产物照常合编
        }
        // The list is copied under the lock so that compile runs without holding it.
        val list = synchronized(lock) { events.toList() }
        val result = compiler.compile(name, list)
        RunLog.i("Record", "录制结束：${result.report.oneLine()}")
        return result.script to result.report
    }

    fun count(): Int = synchronized(lock) { events.size }

    /** 只读导出当前事件快照给审计层。 */
    fun eventsForAudit(): List<RecordEvent> = synchronized(lock) { events.toList() }

    companion object { private const val FINISH_DRAIN_MS = 1200L }
}
