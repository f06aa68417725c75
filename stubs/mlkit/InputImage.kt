package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** Stand-in for ML Kit's InputImage (not served here): the bitmap and its rotation. */
class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
