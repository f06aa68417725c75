/*
 * Implements the zdjl script API on top of VisionPipeline and a ScriptRunner that is bound after
 * construction. Variable access and condition checks depend on bind: before it, getVars serves a
 * private detached map, and check logs a warning and returns false. Image and text searches return
 * at most one center point, and an empty list when nothing is found.
 */
package dev.nymph.auto.runner

import dev.nymph.auto.core.log.RunLog
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.engine.NodeFinder
import dev.nymph.auto.engine.VisionPipeline
import kotlinx.coroutines.delay

/**
 * 把脚本里的 `zdjl.*` 原语桥接到引擎：`findImage` / `findText` 走 [VisionPipeline]，
 * `check` 走绑定的 [ScriptRunner] 的条件判定。
 */
class RunnerZdjlApi(
    private val vision: VisionPipeline,
    private val nodeFinder: NodeFinder,
    private val onToast: (String) -> Unit = {},
    private val deviceInfoProvider: () -> Map<String, Any?> = { emptyMap() },
) : ZdjlApi {

    /** 绑定执行器，供 vars 与 check 使用。 */
    fun bind(runner: ScriptRunner) {
        this.runner = runner
    }

    private var runner: ScriptRunner? = null
    private val detachedVars = mutableMapOf<String, Any?>()

    // Values written to the detached map before bind are not carried over; after bind, the
    // runner's live vars are returned instead.
    override fun getVars(): Map<String, Any?> = runner?.vars?.live() ?: detachedVars

    override suspend fun check(condName: String): Boolean {
        val r = runner
        if (r == null) {
            RunLog.w("Zdjl", "check('$condName')：执行器未绑定，返回 false")
            return false
        }
        return r.checkCondition(condName)
    }

    override fun log(msg: String) {
        RunLog.i("Zdjl", msg)
    }

    override suspend fun toast(msg: String) {
        onToast(msg)
    }

    // Zero or negative durations return at once without suspending.
    override suspend fun sleep(ms: Long) = if (ms <= 0) Unit else delay(ms)

    override suspend fun findImage(b64: String): List<Pair<Int, Int>> {
        if (b64.isEmpty()) return emptyList()
        // 默认区域：整屏搜索。
        val region = Region()
        // Searches the whole screen; a null match gives an empty list.
        val m = vision.findImage(b64, region, 80, 0.0, 1.0) ?: return emptyList()
        return listOf(m.cx to m.cy)
    }

    override suspend fun findText(text: String): List<Pair<Int, Int>> {
        if (text.isEmpty()) return emptyList()
        val n = vision.findTextNode(text, false) ?: return emptyList()
        return listOf(n.centerX to n.centerY)
    }

    override fun deviceInfo(): Map<String, Any?> = deviceInfoProvider()
}
