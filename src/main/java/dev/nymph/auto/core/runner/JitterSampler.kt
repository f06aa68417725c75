/*
 * Draws jittered replay timings from one seeded java.util.Random. intervalMs multiplies the base
 * by a log-normal factor built from Box–Muller gaussians, and uniformDeltaMs adds a symmetric
 * uniform offset. Both methods share the rng and the cached spare gaussian. The sequence of
 * results therefore depends on the order and mix of calls, not only on the seed.
 */
package dev.nymph.auto.core.runner

import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 重放抖动采样：
 * - 间隔：对数正态（乘性噪声，对数正态自然右偏、不出负值）。
 * - 时长：对称均匀抖动。
 *
 * 默认使用固定种子，重放行为每次一致（可复现）。
 */
class JitterSampler(seed: Long = 0x5EEDL) {

    private val rng = Random(seed)
    /**
     * This is the second Box–Muller sample, held for the next nextGaussian call. It is meaningful
     * only while hasSpare is true.
     */
    private var spare: Double = 0.0
    private var hasSpare: Boolean = false

    /**
     * 给定基准间隔，采样一个对数正态抖动后的间隔（毫秒，clamp 到正数）。
     * [sigma] 取对数尺度标准差，默认 [DEFAULT_SIGMA]。
     */
    fun intervalMs(baseMs: Long, sigma: Double = DEFAULT_SIGMA): Long {
        val base = baseMs.coerceAtLeast(1L).toDouble()
        if (sigma <= 0.0) return baseMs.coerceAtLeast(1L)
        // With base 1000, sigma 0.06 and a gaussian of 1.0, x = ln 1000 + 0.06, so raw ≈ 1061.8
        // and 1061 is returned.
        val x = ln(base) + sigma * nextGaussian()
        val raw = exp(x)
        // 上限：至少一小时，按基准尺度放大 32 倍，且不超过 Long.MAX_VALUE / 2
        val high = maxOf(3_600_000.0, base * 32.0).coerceAtMost((Long.MAX_VALUE / 2).toDouble())
        val finite = if (raw.isFinite()) {
            if (raw >= high) high else raw
        } else {
            high
        }
        return finite.toLong().coerceAtLeast(1L)
    }

    /**
     * 给定基准毫秒，对称均匀抖动 ±[ratio]。
     * 运算在 Double 域，再转 Long，避免大基准乘比例时溢出。
     */
    fun uniformDeltaMs(baseMs: Long, ratio: Double = DEFAULT_RATIO): Long {
        if (ratio <= 0.0) return baseMs.coerceAtLeast(1L)
        val bD = baseMs.toDouble()
        val maxDelta = (bD * ratio).let { d ->
            if (d.isFinite() && d < (Long.MAX_VALUE / 4).toDouble()) d.toLong().coerceAtLeast(1L) else Long.MAX_VALUE / 4
        }
        // 在 [-maxDelta, maxDelta] 内均匀取值
        val delta = (rng.nextDouble() * (maxDelta * 2.0 + 1.0)).toLong() - maxDelta
        val result = bD + delta.toDouble()
        // A negative or out-of-range sum falls back to the base, raised to at least 1.
        return if (result.isFinite() && result >= 0.0 && result <= Long.MAX_VALUE.toDouble()) {
            result.toLong()
        } else baseMs.coerceAtLeast(1L)
    }

    /** Box–Muller 变换，产生标准正态样本（每次生成一对，另一个留作下次返回）。 */
    private fun nextGaussian(): Double {
        if (hasSpare) {
            hasSpare = false
            return spare
        }
        // 1 - nextDouble() 落在 (0, 1]，避免 ln(0)
        val u = 1.0 - rng.nextDouble()
        val v = rng.nextDouble()
        // Because u lies in (0, 1], r is finite. Its cos and sin give two independent normals.
        val r = sqrt(-2.0 * ln(u))
        val theta = v * 2.0 * PI
        spare = sin(theta) * r
        hasSpare = true
        return r * cos(theta)
    }

    companion object {
        const val DEFAULT_SIGMA: Double = 0.06
        const val DEFAULT_RATIO: Double = 0.10
    }
}
