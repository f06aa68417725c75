package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

/**
 * Stand-in for ML Kit text recognition (not served here), with only the members MlKitOcrEngine
 * calls. Its recognition model is absent here, so every [TextRecognizer.process] fails as ML Kit
 * does without its model.
 */
object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> =
            Task(Exception("Text recognition model is not available on this device"))

        override fun close() {}
    }
}

interface TextRecognizerOptionsInterface

interface TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text>
}

/** Recognised text: blocks of lines. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
