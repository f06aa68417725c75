/*
 * Samples a video into small grayscale frames for motion analysis and cuts PNG templates out of
 * single frames. sampleFrames reads the duration and size, then steps through time taking the
 * closest frame at each step. Each frame is downscaled and turned into one brightness int per
 * pixel by grayOf before being added to the Result. templateAt maps a percentage point onto one
 * frame and crops a square around it, clipped to the frame. Each call opens its own retriever and
 * releases it in finally, so calls share no state.
 */
package dev.nymph.auto.ui

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Base64
import dev.nymph.auto.core.video.TapCandidateDetector
import java.io.ByteArrayOutputStream

/**
 * Samples grayscale frames from a video and crops PNG templates out of single frames.
 */
object VideoFrameExtractor {

    /**
     * Frames are in rising time order; width and height come from the metadata, or from the last
     * scaled frame when the metadata has none.
     */
    data class Result(
        val frames: List<TapCandidateDetector.FrameSample>,
        val durationMs: Long,
        val width: Int,
        val height: Int,
    )

    /** Decodes frames at [intervalMs] spacing (at least 16 ms, capped at [maxFrames]),
     *  downscaled to [targetW] and converted to grayscale ints for motion analysis.
     *  Null if the video can't be read, has no duration or yields fewer than two frames. */
    fun sampleFrames(context: Context, uri: Uri, intervalMs: Long = 100, maxFrames: Int = 300, targetW: Int = 180): Result? {
        val mmr = MediaMetadataRetriever()
        return try {
            // setDataSource returns Unit, so the result is null only when it throws, and the early
            // return still runs the finally release.
            runCatching { mmr.setDataSource(context.applicationContext, uri) }.getOrNull() ?: return null
            val durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.coerceAtLeast(0)
                ?: return null
            var w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            var h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            if (durationMs <= 0) return null

            val frames = ArrayList<TapCandidateDetector.FrameSample>()
            var t = 0L
            var dstW = 0; var dstH = 0
            while (t <= durationMs && frames.size < maxFrames) {
                // getFrameAtTime takes microseconds, hence the times 1000; a failed decode skips
                // that time step instead of ending the loop.
                val bmp = runCatching { mmr.getFrameAtTime(t * 1000, MediaMetadataRetriever.OPTION_CLOSEST) }.getOrNull()
                if (bmp != null && !bmp.isRecycled) {
                    if (bmp.width > 0 && bmp.height > 0) {
                        dstW = targetW.coerceAtMost(bmp.width).coerceAtLeast(1)
                        // Keeps the aspect ratio: a 1080x1920 frame with targetW 180 gives dstH
                        // 1920*180/1080 = 320; the Long math keeps the product from overflowing.
                        dstH = (bmp.height.toLong() * dstW / bmp.width).toInt().coerceAtLeast(1)
                        val scaled = Bitmap.createScaledBitmap(bmp, dstW, dstH, true)
                        val gray = grayOf(scaled)
                        frames.add(TapCandidateDetector.FrameSample(t, dstW, dstH, gray))
                        scaled.recycle(); bmp.recycle()
                    } else bmp.recycle()
                }
                // The 16 ms floor makes a zero or negative interval still advance t, so the loop
                // ends.
                t += intervalMs.coerceAtLeast(16)
            }
            if (frames.size < 2) return null
            // Fall back to the last scaled frame size when the metadata has no dimensions
            if (w <= 0) w = dstW
            if (h <= 0) h = dstH
            Result(frames, durationMs, w, h)
        } finally {
            runCatching { mmr.release() }
        }
    }

    /** Extracts a PNG template crop (base64) around [xPct]/[yPct] (0-100) at [tMs]. */
    fun templateAt(context: Context, uri: Uri, tMs: Long, xPct: Double, yPct: Double, radiusPx: Int = 48): String? {
        val mmr = MediaMetadataRetriever()
        return try {
            runCatching { mmr.setDataSource(context.applicationContext, uri) }.getOrNull() ?: return null
            val bmp = runCatching { mmr.getFrameAtTime(tMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST) }.getOrNull() ?: return null
            if (bmp.isRecycled || bmp.width <= 0 || bmp.height <= 0) { bmp.recycle(); return null }
            // With a 1080-wide frame and xPct 50, cx is 540 and radius 48 gives x 492 and w 96;
            // the clamp keeps 100% inside the frame.
            val cx = (bmp.width * xPct / 100.0).toInt().coerceIn(0, bmp.width - 1)
            val cy = (bmp.height * yPct / 100.0).toInt().coerceIn(0, bmp.height - 1)
            val x = (cx - radiusPx).coerceAtLeast(0); val y = (cy - radiusPx).coerceAtLeast(0)
            val w = (cx + radiusPx).coerceAtMost(bmp.width) - x; val h = (cy + radiusPx).coerceAtMost(bmp.height) - y
            // Near an edge the clipped crop shrinks, and one under 4 pixels on either side gives
            // null.
            if (w < 4 || h < 4) { bmp.recycle(); return null }
            val crop = Bitmap.createBitmap(bmp, x, y, w, h)
            val out = ByteArrayOutputStream().also { crop.compress(Bitmap.CompressFormat.PNG, 90, it) }
            crop.recycle(); bmp.recycle()
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            runCatching { mmr.release() }
        }
    }

    private fun grayOf(bmp: Bitmap): IntArray {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        for (i in px.indices) {
            val c = px[i]
            // Weights red, green and blue by 0.299, 0.587 and 0.114 and drops alpha, so each value
            // stays in 0..255.
            out[i] = (((c shr 16) and 0xFF) * 0.299 + ((c shr 8) and 0xFF) * 0.587 + (c and 0xFF) * 0.114).toInt()
        }
        return out
    }
}
