package dev.nymph.auto.engine

/** 节点查找命中结果（中心坐标、文本、id、类名、深度） */
data class NodeHit(
    val centerX: Int,
    val centerY: Int,
    val text: String,
    val viewId: String,
    val className: String,
    val depth: Int,
)
