/*
 * Combines decision trees into a majority-vote classifier. loadFromDir parses each .dot file
 * through DotTreeParser, logs and drops failures, and builds a forest only if at least one tree
 * survives. predict then runs every tree on the same feature vector and tallies the results.
 */
package dev.nymph.auto.core.rf

import dev.nymph.auto.core.log.RunLog
import java.io.File

/**
 * 由多棵 [DecisionTree] 组成的随机森林，按多数投票给出预测。
 */
class RandomForest(private val trees: List<DecisionTree>) {

    init {
        require(trees.isNotEmpty()) { "随机森林至少需要一棵树" }
    }

    /** 各树投票：票数多者胜，票数相同取累计置信度高者，再相同取类下标低者。 */
    fun predict(features: DoubleArray): RfPrediction {
        val voteCount = HashMap<Int, Int>()
        val confSum = HashMap<Int, Double>()
        for (tree in trees) {
            val (cls, conf) = tree.predict(features)
            voteCount[cls] = (voteCount[cls] ?: 0) + 1
            confSum[cls] = (confSum[cls] ?: 0.0) + conf
        }
        // For example, two classes with 3 votes each and confidence sums of 2.1 and 2.4 resolve to
        // the second. Equal sums pick the lower index, because a larger -key means a smaller key.
        val winner = voteCount.entries.maxWithOrNull(
            compareBy<Map.Entry<Int, Int>>({ it.value }, { confSum[it.key] ?: 0.0 }, { -it.key }),
        )
        // winner is never null here, because the init check guarantees at least one vote; the 0
        // fallback exists only for the nullable type.
        val cls = winner?.key ?: 0
        val votes = winner?.value ?: 0
        // The confidence is the vote share (3 of 5 trees gives 0.6), not the leaves' own
        // confidences.
        return RfPrediction(cls, votes.toDouble() / trees.size)
    }

    val treeCount: Int get() = trees.size

    companion object {
        /**
         * 从目录加载所有 `.dot` 决策树；无可用模型或目录不可列举时返回 null。
         * 单个文件读取或解析失败只跳过该模型并记录，不中断整林加载。
         */
        fun loadFromDir(dir: File): RandomForest? {
            // listFiles yields null when dir is not a readable directory, so the whole load
            // returns null.
            val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".dot") } ?: return null
            if (files.isEmpty()) return null

            val trees = ArrayList<DecisionTree>()
            // 按文件名排序，保证加载顺序固定
            files.sortedBy { it.name }.forEach { file ->
                val parsed = kotlin.runCatching {
                    // runCatching also catches read errors from readText, so an unreadable file is
                    // skipped like a malformed one.
                    DotTreeParser.parse(file.readText())
                }
                parsed.onFailure {
                    RunLog.w("RF", "跳过无法解析的模型 ${file.name}：${it.message}")
                }.getOrNull()?.let(trees::add)
            }
            return if (trees.isNotEmpty()) RandomForest(trees) else null
        }
    }
}
