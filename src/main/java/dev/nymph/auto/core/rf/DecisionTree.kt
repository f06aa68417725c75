/*
 * Runs one binary decision tree by walking from the root through Split nodes until a Leaf is
 * reached, then returns that leaf's class index and confidence.
 */
package dev.nymph.auto.core.rf

/**
 * 单棵二叉决策树：由 [DotTreeParser] 从 `.dot` 文件重建。
 *
 * 分裂节点的左子走 `<= threshold`，右子走 `> threshold`
 * （feature[i] ≤ threshold → 左，否则右）。
 */
class DecisionTree(private val root: Node) {

    sealed class Node {
        data class Leaf(val classIndex: Int, val confidence: Double) : Node()
        data class Split(
            val feature: Int,
            val threshold: Double,
            val left: Node,
            val right: Node,
        ) : Node()
    }

    /** 返回 (classIndex, confidence)。特征越界按 0.0 处理以保持稳健。 */
    fun predict(features: DoubleArray): Pair<Int, Double> {
        var n = root
        while (n is Node.Split) {
            // A feature index outside the array reads as 0.0, so a split with threshold 0.5 sends
            // a too-short vector left.
            val v = if (n.feature in features.indices) features[n.feature] else 0.0
            n = if (v <= n.threshold) n.left else n.right
        }
        // The cast cannot fail, since Node is sealed with only Leaf and Split and the loop exits
        // only on a non-Split.
        val leaf = n as Node.Leaf
        return leaf.classIndex to leaf.confidence
    }

    fun depth(): Int = depthOf(root)

    /**
     * Depth counts nodes, not edges: a lone leaf is 1 and a split over two leaves is 2.
     */
    private fun depthOf(n: Node): Int {
        return when (n) {
            is Node.Leaf -> 1
            is Node.Split -> 1 + maxOf(depthOf(n.left), depthOf(n.right))
        }
    }
}
