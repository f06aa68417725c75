package dev.nymph.auto.core.rf

/**
 * 随机森林的推理结果：投票出的类下标 + 得票率。
 */
data class RfPrediction(val classIndex: Int, val confidence: Double)
