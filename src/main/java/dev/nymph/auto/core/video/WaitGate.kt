package dev.nymph.auto.core.video

import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ConditionKind
import dev.nymph.auto.core.model.ImageFilter
import dev.nymph.auto.core.model.Region

/**
 * 「门控优先」回放模型的单一构造点（生成器 [VideoScriptBuilder] 用）——集中管理"点击前
 * 先等目标画面出现"这件事的条件该怎么写；只用 [ConditionKind.APPEAR_IMAGE]。
 *
 * 点第 i 个目标前，先等目标画面 i 本身在现实画面里出现才点。门控 i 的目标模板 = 第 i 个
 * 模板动作的裁图（即要点的那个图标）。
 */
object WaitGate {

    /** APPEAR_IMAGE 在门控上下文里的轮询间隔。 */
    const val DEFAULT_POLL_MS = 300L

    /** 无限等待（不设超时）。 */
    const val INFINITE = 0

    /** 可挂门控的动作类型。 */
    private val GATED: Set<ActionType> = setOf(
        ActionType.CLICK_IMAGE,
        ActionType.CLICK_COLOR, ActionType.CLICK_TEXT, ActionType.CLICK_NODE, ActionType.CLICK_AI,
    )

    /** 该动作类型是否可挂门控。 */
    fun supports(type: ActionType): Boolean = type in GATED

    /**
     * 给模板动作创建门控条件：「目标图（模板）在现实画面里出现」。
     *
     * @param similarity 目标相似度阈值，夹到 1..100；与 [VideoScriptBuilder] 给模板动作的
     *   matchSimilarity 同源，等到的就是会被点到的。
     * @param region 搜索区域，默认全屏。
     * @param filters 图像预处理滤镜，默认无。
     */
    fun image(templateB64: String, similarity: Int = 80,
              region: Region = Region(),
              filters: List<ImageFilter> = emptyList(),
            ): Condition {
        // Similarity is clamped to 1..100 here, just as the builder clamps the action's
        // matchSimilarity, so the gate and the click use the same threshold. INFINITE (0) means
        // the wait has no timeout, and polling happens every DEFAULT_POLL_MS, which is 300 ms.
        return Condition(
            kind = ConditionKind.APPEAR_IMAGE,
            imageData = templateB64,
            imageSimilarity = similarity.coerceIn(1, 100),
            region = region,
            filters = filters,
            repeatCheckUntilOk = true,
            repeatCheckIntervalMs = DEFAULT_POLL_MS,
            repeatCheckMax = INFINITE,
        )
    }

    /** 门控语义说明文字。 */
    fun description(): String =
        "等到目标画面出现再执行（无限等待；请用脚本中止条件或通知栏停止）"

    /**
     * 有效轮询间隔（毫秒）：脚本间隔至少 50ms；仅在非无限等待且加速时，
     * 取它与调优间隔（至少 1ms）中较小者。
     */
    fun pollIntervalMs(scriptIntervalMs: Long, tunedIntervalMs: Long, infinite: Boolean, accelerated: Boolean): Long =
        if (infinite || !accelerated) scriptIntervalMs.coerceAtLeast(50L)
        else minOf(scriptIntervalMs.coerceAtLeast(50L), tunedIntervalMs.coerceAtLeast(1L))
}
