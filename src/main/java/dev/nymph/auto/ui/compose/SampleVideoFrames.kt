package dev.nymph.auto.ui.compose

import android.content.Context
import android.net.Uri
import dev.nymph.auto.ui.VideoFrameExtractor

/** 按默认参数从视频抽帧。 */
internal suspend fun sampleVideoFrames(context: Context, uri: Uri): VideoFrameExtractor.Result? =
    VideoFrameExtractor.sampleFrames(context, uri)
