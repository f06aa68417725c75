package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** Stand-in for ML Kit's InputImage (not served here): the recogniser it is handed never reads it. */
class InputImage private constructor() {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage()
    }
}
