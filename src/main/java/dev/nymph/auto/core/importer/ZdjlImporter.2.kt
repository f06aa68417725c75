package dev.nymph.auto.core.importer

import dev.nymph.auto.core.model.Action
import dev.nymph.auto.core.model.ActionType
import dev.nymph.auto.core.model.Condition
import dev.nymph.auto.core.model.ListOrder
import dev.nymph.auto.core.model.Listeners
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ZdjlImporter {

    /**
     * One instance is shared through every recursion level, so skipped totals nested actions too.
     */
    private class Stats(var skipped: Int = 0, var repaired: Boolean = false)

    /** 转换单个 action 并追加到 out;RUN_ACTIONS 的 scriptSet 递归转换,depth 限制嵌套深度。 */
    private fun convertAction(
        obj: JsonObject,
        out: MutableList<Action>,
        stats: Stats,
        depth: Int
    ) {
        /**
         * Depth starts at the caller's value and grows by one per scriptSet level, so anything
         * deeper than 8 is dropped and counted as skipped rather than recursing further.
         */
        if (depth > 8) { stats.skipped++; return }
        val zdjlType = obj["type"]?.jsonPrimitive?.contentOrNull
        /**
         * An action with no type is dropped and counted, never appended.
         */
        if (zdjlType == null) { stats.skipped++; return }

        // 控制执行:controlRunType 为 stop 时停止,否则等待。
        val type: ActionType = if (zdjlType == "控制执行") {
            // Anything other than "stop", including a missing controlRunType, becomes WAIT and
            // then reads its delay in the WAIT branch.
            when (obj["controlRunType"]?.jsonPrimitive?.contentOrNull) {
                "stop" -> ActionType.STOP
                else -> ActionType.WAIT
            }
        } else {
            // Returns before readCommon, so an unrecognised type adds nothing to out.
            ACTION_MAP[zdjlType] ?: run {
                stats.skipped++
                // 未识别类型:跳过
                return
            }
        }

        val base = readCommon(obj)
        /**
         * Types without their own branch keep only the common fields from readCommon.
         */
        val converted = when (type) {
            ActionType.TAP, ActionType.LONG_PRESS, ActionType.SWIPE -> convertPoint(obj, type, base)
            ActionType.REPLAY -> convertReplay(obj, base)
            ActionType.MULTI_FINGER -> convertMultiFinger(obj, base)
            ActionType.CLICK_IMAGE, ActionType.CLICK_TEXT, ActionType.CLICK_COLOR ->
                convertVisual(obj, type, base)
            ActionType.CLICK_NODE -> convertNode(obj, base)
            // The description keys are tried in order: aiLabel, then aiDesc, then text, then desc,
            // with the first present one winning.
            ActionType.CLICK_AI -> base.copy(
                type = type,
                aiDescription = obj["aiLabel"]?.jsonPrimitive?.contentOrNull
                    ?: obj["aiDesc"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["desc"]?.jsonPrimitive?.contentOrNull
                    ?: "",
                // 无 aiThreshold 时回退到 minSimilarPercent;再无则 50
                aiThreshold = obj["aiThreshold"]?.jsonPrimitive?.intOrNull
                    ?: obj["minSimilarPercent"]?.jsonPrimitive?.intOrNull
                    ?: 50,
                limitRegion = readRegion(obj["limitArea"]?.jsonPrimitive?.contentOrNull),
            )
            ActionType.KEY -> base.copy(
                type = type,
                keyName = obj["key"]?.jsonPrimitive?.contentOrNull
                    ?: obj["keyName"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.INPUT -> base.copy(
                type = type,
                text = obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
                nodeDescriptor = obj["inputIndex"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.OPEN_APP, ActionType.CLOSE_APP -> base.copy(
                type = type,
                appPackageName = obj["packageName"]?.jsonPrimitive?.contentOrNull
                    ?: obj["packName"]?.jsonPrimitive?.contentOrNull ?: "",
                appRestart = obj["restart"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
            ActionType.OPEN_LINK -> base.copy(
                type = type,
                linkUrl = obj["link"]?.jsonPrimitive?.contentOrNull
                    ?: obj["url"]?.jsonPrimitive?.contentOrNull
                    ?: obj["linkUrl"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.RUN_ACTIONS -> {
                val nested = ArrayList<Action>()
                // Children go into their own list but share stats, so a skipped child is missing
                // from nestedActions while still counted overall. An element that is not a JSON
                // object makes jsonObject throw instead of being skipped.
                obj["scriptSet"]?.jsonArray?.forEach { nestElem ->
                    convertAction(nestElem.jsonObject, nested, stats, depth + 1)
                }
                val repeatCount = readRepeatCount(obj, 1).first
                val runMode = obj["runMode"]?.jsonPrimitive?.contentOrNull
                // 执行模式(含中文别名)
                val mode = when (runMode) {
                    "multiThread", "同时运行", "parallel" -> ListOrder.PARALLEL
                    "random", "乱序运行", "随机运行" -> ListOrder.RANDOM
                    else -> ListOrder.SEQUENTIAL
                }
                // A repeat count of 0 becomes 1 and 5000 becomes 1000. A missing limitCount gives
                // a listLimit of 0.
                base.copy(
                    type = type,
                    repeatCount = repeatCount.coerceIn(1, 1000),
                    nestedActions = nested,
                    listOrder = mode,
                    listLimit = obj["limitCount"]?.jsonPrimitive?.intOrNull ?: 0,
                )
            }
            // A missing returnToCaller defaults to true, unlike the other flags here, which
            // default to false.
            ActionType.RUN_SCRIPT -> base.copy(
                type = type,
                scriptFileName = obj["scriptFile"]?.jsonPrimitive?.contentOrNull
                    ?: obj["fileName"]?.jsonPrimitive?.contentOrNull ?: "",
                scriptReturn = obj["returnToCaller"]?.jsonPrimitive?.booleanOrNull ?: true,
                scriptArgs = obj["runArgs"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.RUN_JS -> base.copy(
                type = type,
                jsCode = obj["jsCode"]?.jsonPrimitive?.contentOrNull
                    ?: obj["code"]?.jsonPrimitive?.contentOrNull ?: "",
                jsFunction = obj["jsFunc"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.WAIT -> base.copy(
                type = type,
                waitMs = obj["delay"]?.jsonPrimitive?.longOrNull?.let {
                    // A missing delayUnit is passed as 0. A missing or non-integer delay keeps the
                    // waitMs already read by readCommon.
                    convertDelay(it, obj["delayUnit"]?.jsonPrimitive?.intOrNull ?: 0)
                } ?: base.waitMs,
            )
            ActionType.GOTO -> base.copy(
                type = type,
                labelName = obj["label"]?.jsonPrimitive?.contentOrNull
                    ?: obj["jumpToPosition"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            ActionType.SET_VAR, ActionType.CAPTURE_TO_VAR ->
                convertVar(obj, type, base)
            ActionType.TOAST -> base.copy(
                type = type,
                text = obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            else -> base.copy(type = type)
        }

        // 条件解析
        val cond: Condition = readCondition(obj["condition"], stats)

        val listeners: Listeners = readListeners(obj)

        // 动作结束后删除变量:依次读取 deleteVarAfter / delVarAfter / deleteAfterRun,缺省 false
        val deleteAfter = obj["deleteVarAfter"]?.jsonPrimitive?.booleanOrNull
            ?: obj["delVarAfter"]?.jsonPrimitive?.booleanOrNull
            ?: obj["deleteAfterRun"]?.jsonPrimitive?.booleanOrNull
            ?: false

        /**
         * Conditions, listeners and deleteVarAfterAction are set last, so they override anything
         * the type-specific branch put in those fields.
         */
        out += converted.copy(
            conditions = cond,
            listeners = listeners,
            deleteVarAfterAction = deleteAfter,
        )
    }
}
