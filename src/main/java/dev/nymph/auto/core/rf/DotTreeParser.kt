package dev.nymph.auto.core.rf

/**
 * 从 GraphViz `.dot` 文本重建决策树。
 *
 * 关键设计决策：
 * - 节点声明带 `value = [计数…]`，叶子可由**计数 argmax → 类下标、占比 → 置信度**，
 *   无需解析 class 标签，因此不依赖标签格式。
 * - 分裂节点判定为 `X[…] <=/</>/>= …` → 分裂；叶子无该模式而带 `value` → 叶子。
 * - 子节点方向由边的 `headlabel="True/False"` 决定；`<=`/`<` 时 True 分支走左，否则走右。
 *   无法区分 True/False 子边时以“子节点 id 较小 = 低分支”兜底。
 *
 * 解析失败抛 [DotParseException]，由调用方记录并跳过坏模型。
 */
object DotTreeParser {

    class DotParseException(message: String) : Exception(message)

    private const val MAX_DEPTH = 64

    // 节点声明：`  0 [label="..."];`。label 值内允许转义 `\"` 与换行，避免误停。
    private val NODE_RE = Regex(
        """^\s*(\d+)\s*\[label="((?:[^"\\]|\\.)*)""",
        RegexOption.MULTILINE,
    )

    // 边：`  0 -> 1 [labeldistance=2.5 ..., headlabel="True"]`；导出时只有根的两条边带 headlabel。
    private val EDGE_RE =
        Regex("""(\d+)\s*->\s*(\d+)(?:[^\n]*?headlabel="(True|False)")?""")

    // 分裂条件：`X[12] <= 0.6500`
    private val SPLIT_RE =
        Regex("""X\[(\d+)\]\s*(<=|<|>|>=)\s*(-?[\d.]+(?:[eE][-+]?\d+)?)""")

    // 叶子分布：`...\nvalue = [1, 119, 0, 1, 0, 0]\n...`
    private val VALUE_RE = Regex("""value\s*=\s*\[([^\]]*)]""")

    @Throws(DotParseException::class)
    fun parse(dot: String): DecisionTree {
        // 1. 收集节点标签（保留原文）。
        val labels = HashMap<Int, String>()
        for (m in NODE_RE.findAll(dot)) {
            // A repeated node id keeps the last declaration.
            labels[m.groupValues[1].toInt()] = m.groupValues[2]
        }
        if (labels.isEmpty()) throw DotParseException("未找到任何节点声明（不是有效的 .dot 决策树）")

        // 2. 收集边：(from, to) -> true/false，无 headlabel 为 null。
        val edges = HashMap<Pair<Int, Int>, Boolean?>()
        for (m in EDGE_RE.findAll(dot)) {
            // A repeated edge keeps the last headlabel.
            edges[m.groupValues[1].toInt() to m.groupValues[2].toInt()] =
                m.groups[3]?.value?.let { it == "True" }
        }

        // 3. 根 = 无入边的节点；选最小 id。
        val withParent = edges.keys.map { it.second }.toSet()
        // Other parentless nodes are silently dropped; only the smallest such id becomes root.
        val rootId = (labels.keys - withParent).sorted().firstOrNull()
            ?: throw DotParseException("未找到根节点（边构成环路？）")

        // 4. 递归构树，visited 防环路。
        return DecisionTree(buildNode(rootId, labels, edges, HashSet(), 0))
    }

    @Throws(DotParseException::class)
    private fun buildNode(
        id: Int,
        labels: Map<Int, String>,
        edges: Map<Pair<Int, Int>, Boolean?>,
        visited: MutableSet<Int>,
        depth: Int,
    ): DecisionTree.Node {
        // The root is depth 0, so at most 65 levels are accepted.
        if (depth > MAX_DEPTH) throw DotParseException("树深超过 $MAX_DEPTH（疑似环路或病态模型）")
        // visited is shared across both branches, so a node reached from two parents is rejected
        // too, not just a cycle.
        if (!visited.add(id)) throw DotParseException("节点 $id 重复访问（环路）")
        val label = labels[id] ?: throw DotParseException("边引用了未声明的节点 $id")

        val split = SPLIT_RE.find(label)
        val valM = VALUE_RE.find(label)

        if (split == null) {
            // 叶子：由 value 分布推 class/confidence。
            if (valM == null) {
                // 非分裂也无 value：无法解析——视为坏节点
                throw DotParseException("叶节点 $id 既无分裂条件也无 value 分布")
            }
            val counts = valM.groupValues[1].split(",").mapNotNull { it.trim().toDoubleOrNull() }
            if (counts.isEmpty()) throw DotParseException("叶节点 $id 的 value 分布为空")
            if (counts.size == 1) {
                // A single-entry value is read as the class index itself, e.g. [3.0] gives class 3
                // with confidence 1.0.
                return DecisionTree.Node.Leaf(Math.round(counts[0]).toInt(), 1.0)
            }
            var argmax = 0
            // Strict > keeps the lowest index on ties.
            for (i in counts.indices) if (counts[i] > counts[argmax]) argmax = i
            val total = counts.sum()
            // [1, 119, 0, 1, 0, 0] gives class 1, confidence 119/121 ≈ 0.983; all zeros gives
            // class 0 with 1.0.
            val confidence = if (total > 0) counts[argmax] / total else 1.0
            return DecisionTree.Node.Leaf(argmax, confidence)
        }

        // 分裂节点。
        val feature = split.groupValues[1].toInt()
        val op = split.groupValues[2]
        val threshold = split.groupValues[3].toDouble()

        val outgoing = edges.filterKeys { it.first == id }
        val trueChild = outgoing.entries.firstOrNull { it.value == true }?.key?.second
        val falseChild = outgoing.entries.firstOrNull { it.value == false }?.key?.second
        val (low, high) = when {
            trueChild != null && falseChild != null -> trueChild to falseChild
            // Reached when the edges carry no headlabel, as below the root of an exported tree,
            // or both carry the same one.
            outgoing.size == 2 -> {
                // 兜底：无法区分 True/False 时子节点 id 小者为低分支
                val ids = outgoing.keys.map { it.second }.sorted()
                ids[0] to ids[1]
            }
            else -> throw DotParseException("分裂节点 $id 的子边不是 2 条（实际 ${outgoing.size}）")
        }

        val lowNode = buildNode(low, labels, edges, visited, depth + 1)
        val highNode = buildNode(high, labels, edges, visited, depth + 1)
        // `<=`/`<` 时低分支为左子，否则为右子。
        val (left, right) = if (op == "<=" || op == "<") lowNode to highNode else highNode to lowNode
        return DecisionTree.Node.Split(feature, threshold, left, right)
    }
}
