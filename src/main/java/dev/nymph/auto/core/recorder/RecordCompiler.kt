/*
 * Turns a list of recorded accessibility events into a replayable Script and a RecordReport of
 * counts and warnings. compile runs a fixed pipeline: cap the event count, filter noise, sort by
 * atMs, and fold taps, duplicates and same-direction scrolls into one list. It then maps each
 * surviving event through toAction and emits wait markers between actions. mergeWaits folds those
 * markers into the next real action's waitMs, and swipe waits are capped last. The helpers share
 * only the injected RecordOptions; counters and the warnings list are locals of one compile call,
 * so an instance keeps no per-recording state between calls.
 */
package dev.nymph.auto.core.recorder

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.CoordUnit
import dev.nymph.auto.core.model.Region
import dev.nymph.auto.core.model.Script
import dev.nymph.auto.core.model.TargetPackages
import kotlin.math.abs

/**
 * 把一段时间有序的 [RecordEvent] 编译为固定 [Script]。
 *
 * 设计要点：
 *  - 过滤自身录制浮层、系统 UI 覆盖层、焦点变化，以及既无坐标也无任何锚点的点击；
 *  - 合并同锚点的连续点击（累加 repeat）与时间窗内的同向连续滑动，去除时间紧邻的重复上报；
 *  - 点击降级为锚点（节点 id / 节点文字 / OCR 文字 / 图像模板），坐标只作兜底；
 *  - 事件间隔先记为等待标记，再折叠到下一个实际动作的 waitMs；
 *  - 仅在显式开启“插入 open_app 守卫”时，于目标包变化处补一次 open_app。
 */
class RecordCompiler(private val options: RecordOptions = RecordOptions()) {

    /**
     * Upper bound on a coalesced tap's repeat count, applied when taps are merged in mergeTap and
     * again when the action's times is set.
     */
    companion object {
        const val MAX_TAP_REPEAT = 50
    }

    /**
     * Bundles the compiled script with the report that is also used to build the script's
     * description text.
     */
    data class Result(val script: Script, val report: RecordReport)

    /** 等待标记的动作类型；标记在 [mergeWaits] 中折叠进下一个动作的 waitMs。 */
    private val waitMarkerType = ActionType.WAIT

    /**
     * The Script's reference width, height and rotation come from the first merged event, or 0
     * when nothing survives filtering.
     */
    fun compile(name: String, raw: List<RecordEvent>): Result {
        val warnings = mutableListOf<String>()

        // 0) 上限保护：超长录制只取前 maxEvents
        val limited = if (raw.size > options.maxEvents) {
            // The warning quotes the original size, and the report's first field also records
            // raw.size, so the truncation stays visible in both.
            warnings += "事件数 ${raw.size} 超过上限 ${options.maxEvents}，仅保留前 ${options.maxEvents} 条"
            raw.take(options.maxEvents)
        } else raw

        // 1) 过滤：自身浮层 / 系统 UI 噪声；焦点变化不当交互编译
        var filteredSelf = 0
        var filteredSystemUi = 0
        var filteredNoCoord = 0
        // Each filter stage counts only its own drops; the kind filter drops FOCUS and
        // non-launchable WINDOW_CHANGED events without counting them.
        val filtered = limited
            .filter { e ->
                val pkg = e.node?.packageName ?: ""
                // An event is dropped as the app's own when its node package equals selfPackage or
                // its activity name starts with it; a missing node gives an empty package, so only
                // the activity check can then exclude it.
                if (pkg != options.selfPackage &&
                    !e.activityName.startsWith(options.selfPackage)
                ) {
                    true
                } else {
                    filteredSelf++
                    false
                }
            }
            .filter { e ->
                when {
                    // 焦点变化不单独成步骤
                    e.kind == RecordEventKind.FOCUS -> false
                    // 窗口变化仅保留可启动目标 App 的
                    e.kind == RecordEventKind.WINDOW_CHANGED ->
                        TargetPackages.isLaunchableTarget(e.node?.packageName ?: "")
                    else -> true
                }
            }
            .filter { e ->
                // 过滤系统 UI（状态栏/导航栏/系统浮窗）上的点击与滚动
                if (e.kind == RecordEventKind.CLICK || e.kind == RecordEventKind.LONG_CLICK ||
                    e.kind == RecordEventKind.SCROLL
                ) {
                    val pkg = e.node?.packageName ?: ""
                    if (TargetPackages.isSystemUiOverlay(pkg)) {
                        filteredSystemUi++
                        return@filter false
                    }
                }
                true
            }
            .filter { e ->
                // 真正无坐标且无任何可用锚点的点击才丢弃；有 id/文字/模板锚点的由
                // AnchorSelector.best 决定降级策略（best 返空时记 warning）
                if (e.kind == RecordEventKind.CLICK || e.kind == RecordEventKind.LONG_CLICK) {
                    // Either coordinate above zero counts as a coordinate, so a click at x 0, y
                    // 300 passes; a node, OCR text or template alone also keeps a click.
                    val hasCoord = e.x > 0 || e.y > 0
                    val hasAnchor = e.node != null || e.ocrText.isNotBlank() ||
                        e.templateB64.isNotBlank()
                    if (!hasCoord && !hasAnchor) {
                        filteredNoCoord++
                        return@filter false
                    }
                }
                true
            }
        // Sorting after filtering means every merge rule below compares an event only with its
        // nearest earlier neighbour in time.
        val ordered = filtered.sortedBy { it.atMs }

        // 2) 合并：相邻 同锚点+时间差在 (duplicateReportWindowMs, tapMergeWindowMs] 内的点击 → 合并为一条 repeat；
        //    否则才做近邻去重（采样伪影）。统计 tapCoalesced / swipeMerged / dedupedCount。
        val merged = mutableListOf<RecordEvent>()
        var dedupedCount = 0
        var tapCoalesced = 0
        var swipeMerged = 0
        // Order of tests matters: tap continuation is checked before duplicate removal, and both
        // before scroll merging; merged entries take the later atMs, so the next window is
        // measured from the latest event in the chain.
        for (e in ordered) {
            val last = merged.lastOrNull()
            if (last != null && isTapContinuation(last, e)) {
                merged[merged.lastIndex] = mergeTap(last, e)
                tapCoalesced++
                continue
            }
            if (last != null && isDuplicate(last, e)) {
                // 保留信息更丰富（带锚点/OCR/模板）的那条
                if (richness(e) > richness(last)) merged[merged.lastIndex] = e
                dedupedCount++
                continue
            }
            // 连续同向滑动合并：时间窗内同方向 → 累加次数到同一 swipe，回放按 repeat 次重放
            if (last != null && last.kind == RecordEventKind.SCROLL &&
                e.kind == RecordEventKind.SCROLL &&
                (e.atMs - last.atMs) <= options.mergeScrollWindowMs &&
                sameDirection(last, e) &&
                last.repeat < options.maxSwipeTimes
            ) {
                // 方向取上一条（若其有方向），否则取本条
                val lastDirectional = last.dx != 0 || last.dy != 0
                // If last has a nonzero dx or dy its direction is kept; an undirected earlier
                // scroll adopts the new one's, e.g. last (0,0) plus e (0,-40) becomes (0,-40).
                val repX = if (lastDirectional) last.dx else e.dx
                val repY = if (lastDirectional) last.dy else e.dy
                // Merging stops once last.repeat reaches maxSwipeTimes; e.g. with a cap of 5,
                // repeats 3 and 4 merge to 5, and the next scroll starts a new entry.
                merged[merged.lastIndex] = last.copy(
                    atMs = e.atMs,
                    x2 = e.x2, y2 = e.y2,
                    // 累加次数（上限保护）
                    repeat = (last.repeat + e.repeat).coerceAtMost(options.maxSwipeTimes),
                    dx = repX,
                    dy = repY,
                )
                swipeMerged++
                continue
            }
            merged.add(e)
        }

        // 3) 物化为 Action 列表
        val actions = mutableListOf<Action>()
        val anchorCounts = mutableMapOf<AnchorKind, Int>()
        val first = merged.firstOrNull()
        val screenW = first?.screenW ?: 0
        val screenH = first?.screenH ?: 0
        val rotation = first?.rotation ?: 0
        // 取首个“真实应用”事件的包名作为脚本 targetPackage；跳过自身包与 SystemUI 覆盖层
        val targetPkg = merged.firstOrNull { ev ->
            ev.kind != RecordEventKind.WINDOW_CHANGED &&
                ev.kind != RecordEventKind.FOCUS &&
                ev.node?.packageName?.takeIf { it.isNotBlank() }?.let { pkg ->
                    pkg != options.selfPackage && !TargetPackages.isSystemUiOverlay(pkg)
                } == true
        }?.node?.packageName ?: ""

        // 警告：录了滑动但拿不到手指方向 → 回放回退向上翻页
        val undirected = merged.count {
            // The swipe is rebuilt from dx/dy alone, so a recorded end point doesn't give it a direction.
            it.kind == RecordEventKind.SCROLL && it.dx == 0 && it.dy == 0
        }
        // The count covers merged scroll entries, so several raw scrolls folded into one entry add
        // only one.
        if (undirected > 0) {
            warnings += "$undirected 组滚动未上报方向，已按默认向上翻页重建（被动无障碍录制无法获取真实手指轨迹）"
        }

        // 警告：录制含滚动时，脚本起跑点必须与录制一致——回放不会自动把页面回到起始滚动位置
        if (targetPkg.isNotEmpty() && merged.any { it.kind == RecordEventKind.SCROLL }) {
            warnings += "录制含滚动动作：回放前请手动回到录制起始界面（$targetPkg），滚动位置无法自动还原"
        }

        // prevGap holds the atMs of the last event that produced an action, and prevPkg the last
        // non-empty package of such an event, so a guard fires again only when the package differs
        // from it.
        var prevGap = 0L
        var prevPkg = ""
        var evIndex = 0
        var windowChanges = 0
        var appGuards = 0
        var waitsInserted = 0
        for (e in merged) {
            // evIndex counts every merged event, including window changes skipped below, so it
            // suppresses a wait only before the very first merged event.
            evIndex++
            val pkg = e.node?.packageName ?: ""
            // 窗口变化只计数，不生成动作
            if (e.kind == RecordEventKind.WINDOW_CHANGED) {
                windowChanges++
                continue
            }
            // 应用切换处 插入 open_app 守卫（仅在显式开启时）
            if (options.insertAppGuard &&
                TargetPackages.isLaunchableTarget(pkg) &&
                pkg != prevPkg &&
                e.kind != RecordEventKind.WINDOW_CHANGED
            ) {
                actions += openAppAction(pkg)
                appGuards++
            }

            // 第 1 个事件前不发等待；之后与上一个动作的间隔超过 minWaitMs 才插入等待标记（上限 maxWaitMs）
            if (evIndex > 1 && e.atMs - prevGap > options.minWaitMs) {
                // Example: previous action at 1000 ms and this event at 4500 ms, with minWaitMs
                // below 3500, give a 3500 ms marker, lowered to maxWaitMs if that is smaller.
                val gap = (e.atMs - prevGap).coerceAtMost(options.maxWaitMs)
                actions += pendingWaitMarker(gap)
                waitsInserted++
            }

            // A null result still leaves the wait marker it caused in the list; mergeWaits then
            // adds it to whichever action comes next.
            val action = toAction(e, anchorCounts, warnings)
            if (action != null) {
                actions += action
                if (pkg.isNotEmpty()) prevPkg = pkg
                prevGap = e.atMs
            }
            // action==null 时 prevGap 不动：其间隔计入下一个动作的等待
        }

        // 4) 把 __WAIT__ 标记折叠进下一个动作的 waitMs
        val withWaits = mergeWaits(actions)

        // 5) 滑动动作的等待时长上限为 swipeWaitCapMs
        val normalized = withWaits.map { a ->
            if (a.type == ActionType.SWIPE && a.waitMs > options.swipeWaitCapMs) {
                a.copy(waitMs = options.swipeWaitCapMs)
            } else a
        }

        // Arguments are positional and must match RecordReport's constructor order; anchorCounts
        // is re-sorted by ordinal so the description lists NODE_ID first and COORD last.
        val report = RecordReport(
            raw.size,
            merged.size,
            dedupedCount,
            swipeMerged,
            tapCoalesced,
            filteredSelf,
            filteredSystemUi,
            filteredNoCoord,
            windowChanges,
            appGuards,
            waitsInserted,
            normalized.size,
            anchorCounts.toSortedMap(compareBy<AnchorKind> { ordinal(it) }),
            warnings,
        )

        // A blank name falls back to the default title.
        val script = Script(
            name = name.ifBlank { "录制脚本" },
            refWidth = screenW, refHeight = screenH, refRotation = rotation,
            startPackage = targetPkg,
            description = buildDescription(report),
            actions = normalized,
        )
        return Result(script, report)
    }

    // ===== action 物化 =====

    private fun toAction(
        e: RecordEvent,
        anchorCounts: MutableMap<AnchorKind, Int>,
        warnings: MutableList<String>,
    ): Action? {
        // Every click-type action starts from this point, which keeps the recorded position as a
        // percentage of the event's own screen size.
        fun coordFallback(desc: String): Action = Action(
            desc = desc,
            unit = CoordUnit.PCT,
            x = AnchorSelector.pct(e.x, e.screenW),
            y = AnchorSelector.pct(e.y, e.screenH),
        )

        return when (e.kind) {
            RecordEventKind.WINDOW_CHANGED -> null // 窗口变化不生成动作
            RecordEventKind.FOCUS -> null // 已在过滤阶段剔除

            // A blank keyName is recorded as BACK in both the description and the action.
            RecordEventKind.KEY -> Action(
                type = ActionType.KEY,
                desc = "按键 ${e.keyName.ifBlank { "BACK" }}",
                keyName = e.keyName.ifBlank { "BACK" },
            )

            // Blank input yields no action, which leaves prevGap unchanged in compile.
            RecordEventKind.TEXT_INPUT -> {
                if (e.text.isBlank()) null else Action(
                    type = ActionType.INPUT,
                    desc = "输入「${AnchorSelector.shorten(e.text, 20)}」",
                    text = e.text,
                )
            }

            RecordEventKind.SCROLL -> {
                // Geometry is in percent: the margin is clamped to 8..30 and half the span to
                // 6..30, and both ends are then clamped into [safe, 100 - safe].
                val safe = options.swipeSafeMarginPct.coerceIn(8.0, 30.0)
                val half = options.swipeSpanPct.coerceIn(12.0, 60.0) / 2.0
                val vertical = abs(e.dy) >= abs(e.dx)
                // The axis with the larger magnitude wins, and a tie, including (0,0), counts as
                // vertical. Example: span 50 gives half 25; dy 40 gives sign -1, so the swipe runs
                // from y 75 to y 25 at x 50; dx and dy both 0 give sign 1, so it runs from y 25 to
                // y 75.
                val sign = if (vertical) {
                    if (e.dy > 0) -1.0 else 1.0
                } else {
                    if (e.dx > 0) -1.0 else 1.0
                }
                val center = 50.0
                val (sx, sy, ex, ey) = if (vertical) {
                    arrayOf(50.0, (center - half * sign).coerceIn(safe, 100.0 - safe),
                        50.0, (center + half * sign).coerceIn(safe, 100.0 - safe))
                } else {
                    arrayOf((center - half * sign).coerceIn(safe, 100.0 - safe), 50.0,
                        (center + half * sign).coerceIn(safe, 100.0 - safe), 50.0)
                }
                // A zero or negative repeat still replays once, and gapMs is set only when there
                // is more than one repetition.
                val rep = e.repeat.coerceAtLeast(1).coerceAtMost(options.maxSwipeTimes)
                Action(
                    type = ActionType.SWIPE,
                    desc = if (rep > 1) "连续翻页 ×$rep" else "翻页",
                    unit = CoordUnit.PCT,
                    x = sx, y = sy,
                    x2 = ex, y2 = ey,
                    durationMs = options.swipeDurationMs,
                    times = rep,
                    gapMs = if (rep > 1) options.swipeGapMs else 0L,
                )
            }

            RecordEventKind.CLICK, RecordEventKind.LONG_CLICK -> {
                // When best returns null for this event and the options, the warning labels the
                // event by its atMs.
                val sel = AnchorSelector.best(e, options)
                if (sel == null) {
                    // 无任何可用锚点 → 跳过
                    warnings += "第 ${e.atMs}ms 的交互无任何可用锚点，已跳过（可关闭「禁止坐标降级」后重录）"
                    return null
                }
                // 坐标兜底时 x、y 均 ≤0 视为无效坐标，跳过以免误点左上角
                if (sel.kind == AnchorKind.COORD && e.x <= 0 && e.y <= 0) {
                    warnings += "第 ${e.atMs}ms 的交互无有效坐标锚点，已跳过（避免误点左上角）"
                    return null
                }
                // Counted before the action is built, so every non-null click adds exactly one
                // entry to the anchor distribution.
                anchorCounts[sel.kind] = (anchorCounts[sel.kind] ?: 0) + 1
                // 所有锚点动作都以坐标兜底动作为底，保留点击点坐标
                when (sel.kind) {
                    // Only NODE_ID and COORD switch to LONG_PRESS for a long click; the text, OCR
                    // and template kinds keep their click type and express the long press through
                    // holdMs 800.
                    AnchorKind.NODE_ID -> {
                        coordFallback(sel.summary).copy(
                            type = if (e.kind == RecordEventKind.LONG_CLICK) ActionType.LONG_PRESS else ActionType.CLICK_NODE,
                            desc = "点击 ${sel.summary}",
                            nodeId = e.node?.viewId ?: "",
                            nodeClass = e.node?.className ?: "",
                            nodeText = AnchorSelector.pickNodeLabel(e.node ?: RecordNode()),
                            // 长按 800ms，普通点击 100ms
                            holdMs = if (e.kind == RecordEventKind.LONG_CLICK) 800L else 100L,
                        )
                    }
                    AnchorKind.NODE_TEXT -> {
                        coordFallback(sel.summary).copy(
                            type = ActionType.CLICK_TEXT,
                            desc = "点击 ${sel.summary}",
                            text = AnchorSelector.pickNodeLabel(e.node ?: RecordNode()),
                            holdMs = if (e.kind == RecordEventKind.LONG_CLICK) 800L else 100L,
                        )
                    }
                    AnchorKind.OCR_TEXT -> {
                        // OCR 文字锚点同样生成 CLICK_TEXT
                        coordFallback(sel.summary).copy(
                            type = ActionType.CLICK_TEXT,
                            desc = "点击 ${sel.summary}（OCR）",
                            text = e.ocrText.trim(),
                            holdMs = if (e.kind == RecordEventKind.LONG_CLICK) 800L else 100L,
                        )
                    }
                    // Template matching uses templateRegion around the click point and a fixed
                    // similarity of 80.
                    AnchorKind.TEMPLATE -> {
                        // 图像锚点：匹配区域为点击点 ±25%，阈值 80
                        coordFallback(sel.summary).copy(
                            type = ActionType.CLICK_IMAGE,
                            desc = "点击 ${sel.summary}",
                            imageData = e.templateB64,
                            region = templateRegion(e),
                            imageSimilarity = 80,
                            holdMs = if (e.kind == RecordEventKind.LONG_CLICK) 800L else 100L,
                        )
                    }
                    AnchorKind.COORD -> {
                        coordFallback("点击 ${sel.summary}（坐标兜底）").copy(
                            type = if (e.kind == RecordEventKind.LONG_CLICK) ActionType.LONG_PRESS else ActionType.TAP,
                            holdMs = if (e.kind == RecordEventKind.LONG_CLICK) 800L else 100L,
                        )
                    }
                }.let { a ->
                    // 同锚点连点：按 repeat 次回放
                    if (e.repeat > 1) {
                        val rep = e.repeat.coerceAtMost(MAX_TAP_REPEAT)
                        a.copy(desc = "${a.desc} ×$rep", times = rep)
                    } else a
                }
            }
        }
    }

    /** 模板匹配区域：以点击点为中心 ±25%（百分比坐标，限制在 0..100）。 */
    private fun templateRegion(e: RecordEvent): Region {
        // Example: a click at 10% width and 60% height gives left 0 (−15 clamped), right 35, top
        // 35 and bottom 85, so near edges the region shrinks instead of shifting.
        val cx = AnchorSelector.pct(e.x, e.screenW)
        val cy = AnchorSelector.pct(e.y, e.screenH)
        return Region(
            leftPct = (cx - 25.0).coerceIn(0.0, 100.0),
            topPct = (cy - 25.0).coerceIn(0.0, 100.0),
            rightPct = (cx + 25.0).coerceIn(0.0, 100.0),
            bottomPct = (cy + 25.0).coerceIn(0.0, 100.0),
        )
    }

    // ===== waits =====

    private fun pendingWaitMarker(ms: Long): Action =
        Action(type = waitMarkerType, desc = "__WAIT__", waitMs = ms)

    /** 把等待标记累加后写入下一个实际动作的 waitMs；末尾没有后续动作的等待被丢弃。 */
    private fun mergeWaits(list: List<Action>): List<Action> {
        // Example: markers of 1200 and 800 followed by a click give the click waitMs 2000, and a
        // marker with no later action is dropped. The pending sum replaces the action's own waitMs
        // rather than adding to it.
        val out = mutableListOf<Action>()
        var pending = 0L
        for (a in list) {
            // A marker is recognised by both the WAIT type and the exact desc, so a WAIT action
            // with any other desc passes through unchanged.
            if (a.type == waitMarkerType && a.desc == "__WAIT__") {
                pending += a.waitMs
                continue
            }
            val action = if (pending > 0) {
                val w = a.copy(waitMs = pending)
                pending = 0L
                w
            } else a
            out += action
        }
        return out
    }

    // ===== dedupe / merge =====

    /** 两次点击（CLICK）的间隔在 (duplicateReportWindowMs, tapMergeWindowMs] 内且指向同一锚点 → 视为连点。 */
    private fun isTapContinuation(last: RecordEvent, e: RecordEvent): Boolean {
        // Only plain CLICK pairs qualify. A gap at or below duplicateReportWindowMs is left to
        // isDuplicate, and a gap above tapMergeWindowMs starts a new action. With windows of 80
        // and 600, gaps of 50, 300 and 700 give a duplicate check, a coalesce and a separate
        // action.
        if (last.kind != e.kind) return false
        val kindOk = (last.kind == RecordEventKind.CLICK) && (e.kind == RecordEventKind.CLICK)
        if (e.atMs - last.atMs <= options.duplicateReportWindowMs ||
            e.atMs - last.atMs > options.tapMergeWindowMs
        ) return false
        if (!kindOk) return false
        return sameAnchor(last, e)
    }

    /** 是否为近邻重复上报：同 kind、时间窗内、坐标近邻且 viewId 相同。 */
    private fun isDuplicate(last: RecordEvent, e: RecordEvent): Boolean {
        // Key, input, scroll and window events are never duplicates here; for clicks, both axes
        // must differ by at most dedupeRadiusPx, and viewIds must be equal, so a null node and an
        // empty viewId do not match.
        if (last.kind != e.kind) return false
        if (e.atMs - last.atMs > options.dedupeWindowMs) return false
        // 滑动/窗口变化/输入/按键不按坐标去重
        if (last.kind == RecordEventKind.SCROLL || last.kind == RecordEventKind.WINDOW_CHANGED ||
            last.kind == RecordEventKind.TEXT_INPUT || last.kind == RecordEventKind.KEY
        ) return false
        if (abs(last.x - e.x) > options.dedupeRadiusPx ||
            abs(last.y - e.y) > options.dedupeRadiusPx
        ) return false
        // viewId 必须一致（双方都为空也算一致）
        if (last.node?.viewId != e.node?.viewId) return false
        return true
    }

    /** 两次点击是否指向同一锚点：viewId 相同（缺失按空串）且坐标在 dedupeRadiusPx 内。 */
    private fun sameAnchor(a: RecordEvent, b: RecordEvent): Boolean {
        // Unlike isDuplicate, a missing node and an empty viewId compare equal here because both
        // become the empty string.
        val aid = a.node?.viewId ?: ""
        val bid = b.node?.viewId ?: ""
        if (aid != bid) return false
        val radius = options.dedupeRadiusPx
        return abs(a.x - b.x) <= radius && abs(a.y - b.y) <= radius
    }

    /**
     * The result keeps a's kind and coordinates but takes the later atMs. The node comes from the
     * richer event, and template and OCR text fall back through a, then b, when the richer one's
     * are blank. Repeats add, e.g. 1 + 1 = 2, capped at MAX_TAP_REPEAT.
     */
    private fun mergeTap(a: RecordEvent, b: RecordEvent): RecordEvent {
        // 以信息更丰富的那条作代表补齐锚点；用较晚的 atMs；累加 repeat
        val rep = if (richness(b) > richness(a)) b else a
        return a.copy(
            atMs = b.atMs,
            repeat = (a.repeat + b.repeat).coerceAtMost(MAX_TAP_REPEAT),
            node = rep.node ?: a.node,
            templateB64 = rep.templateB64.ifBlank { a.templateB64.ifBlank { b.templateB64 } },
            ocrText = rep.ocrText.ifBlank { a.ocrText.ifBlank { b.ocrText } },
        )
    }

    /** 同方向判定（避免把上下翻/左右翻合并）。任一侧无方向时放行。 */
    private fun sameDirection(a: RecordEvent, b: RecordEvent): Boolean {
        // An axis mismatch rejects only when both events have a direction. Multiplying as Long
        // avoids Int overflow. Example: dy -5 and -3 give 15 ≥ 0 (same), while dy 5 and -3 give
        // -15 (different).
        val aVert = abs(a.dy) >= abs(a.dx)
        val bVert = abs(b.dy) >= abs(b.dx)
        if (aVert != bVert && (a.dx != 0 || a.dy != 0) && (b.dx != 0 || b.dy != 0)) return false
        if (!(a.dx == 0 && a.dy == 0) && !(b.dx == 0 && b.dy == 0)) {
            return if (aVert) a.dy.toLong() * b.dy >= 0 else a.dx.toLong() * b.dx >= 0
        }
        return true
    }

    /** 信息丰富度：有 viewId、节点标签、OCR、模板，每项计 1。 */
    private fun richness(e: RecordEvent): Int {
        // The score ranges from 0 to 4; on a tie, both duplicate handling and mergeTap keep the
        // earlier event's data.
        var s = 0
        if (e.node?.viewId?.isNotBlank() == true) s++
        if (AnchorSelector.pickNodeLabel(e.node ?: RecordNode()).isNotBlank()) s++
        if (e.ocrText.isNotBlank()) s++
        if (e.templateB64.isNotBlank()) s++
        return s
    }

    // ===== misc =====

    private fun openAppAction(pkg: String): Action = Action(
        type = ActionType.OPEN_APP, desc = "进入 ${shortPkg(pkg)}",
        packageName = pkg,
    )

    /**
     * Keeps the text after the last dot, e.g. "a.b.app" gives "app"; a name without a dot is
     * returned whole.
     */
    private fun shortPkg(pkg: String) = pkg.substringAfterLast('.', pkg)

    /** 锚点种类在报告中的排序序号。 */
    private fun ordinal(k: AnchorKind): Int = when (k) {
        // This order drives anchorCounts.toSortedMap, so report and description list anchors from
        // node id to coordinate.
        AnchorKind.NODE_ID -> 0
        AnchorKind.NODE_TEXT -> 1
        AnchorKind.OCR_TEXT -> 2
        AnchorKind.TEMPLATE -> 3
        AnchorKind.COORD -> 4
    }

    private fun buildDescription(r: RecordReport): String {
        // Sections are appended in a fixed order: the preamble, the report summary line, the
        // anchor distribution if any, warnings joined by semicolons if any, then the closing
        // sentence.
        val sb = StringBuilder("由无障碍被动录制生成（零 MediaProjection、不消费触摸）。")
        sb.append(r.oneLine()).append("。")
        // 锚点分布
        if (r.anchorCounts.isNotEmpty()) {
            sb.append(" 锚点分布：")
            sb.append(
                r.anchorCounts.entries.joinToString("、") { (k, v) -> "${label(k)} $v" }
            )
            sb.append("。")
        }
        if (r.warnings.isNotEmpty()) {
            sb.append(" 提示：").append(r.warnings.joinToString("；")).append("。")
        }
        sb.append(" 脚本为明文 JSON，未加密、未混淆。")
        return sb.toString()
    }

    /**
     * Display names used for the anchor distribution in the description.
     */
    private fun label(k: AnchorKind): String = when (k) {
        AnchorKind.NODE_ID -> "节点ID"
        AnchorKind.NODE_TEXT -> "节点文字"
        AnchorKind.OCR_TEXT -> "OCR文字"
        AnchorKind.TEMPLATE -> "图像模板"
        AnchorKind.COORD -> "坐标"
    }
}
