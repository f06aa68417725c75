/*
 * Defines the screen-capture abstraction and converts captured bitmaps into the core module's
 * image type by copying their pixels, so core code never touches Android classes.
 */
package dev.nymph.auto.engine

import android.graphics.Bitmap

import dev.nymph.auto.core.vision.ImageFinder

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

/**
 * Bitmap → ImageFinder.Image，核心模块不碰 Android。
 */
fun Bitmap.toCoreImage(): ImageFinder.Image {
    val pixels = IntArray(width * height)
    // Stride equals width, so rows pack row-major with no gaps, one ARGB int per pixel, exactly
    // filling the width×height array.
    getPixels(pixels, 0, width, 0, 0, width, height)
    return ImageFinder.Image(width, height, pixels)
}

/** 空实现，保留供调用点使用。 */
fun ScreenSource.recycle(img: ImageFinder.Image) { /* no-op */ }
