package dev.nymph.auto.core.runner

import kotlinx.serialization.Serializable

/**
 * 点击/条件等待轮询的间隔档位。
 */
@Serializable
enum class PollMode {
    /** 约 16ms */
    FRAME_16,
    /** 约 33ms */
    FRAME_33,
    /** 约 50ms */
    FRAME_50,
    /** 约 100ms */
    LEGACY_100,
    /** 约 300ms */
    LEGACY_300,
    /** 自定义间隔 */
    CUSTOM,
}
