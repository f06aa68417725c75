package dev.nymph.auto.ui.compose

import dev.nymph.auto.core.video.TapCandidateDetector
import dev.nymph.auto.ui.VideoFrameExtractor

/** 分析候选点：从抽帧序列识别点击候选。 */
internal suspend fun detectTapCandidates(result: VideoFrameExtractor.Result): List<TapCandidateDetector.TapCandidate> =
    TapCandidateDetector.detect(result.frames)
