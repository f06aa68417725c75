package dev.nymph.auto.engine

import android.graphics.BitmapFactory
import android.util.Base64
import dev.nymph.auto.core.vision.ImageFinder

/**
 * Base64 图片 → core Image。
 */
object ImageOps {

    /**
     * Empty input, malformed Base64, empty bytes and undecodable images all return null instead of
     * throwing.
     */
    fun decodeBase64(b64: String): ImageFinder.Image? {
        if (b64.isEmpty()) return null
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            if (bytes.isEmpty()) return null
            // decodeByteArray returns null for data that is not a supported image format.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val r = bmp.toCoreImage()
            bmp.recycle()
            r
        } catch (e: Exception) {
            null
        }
    }

}
