/*
 * Wraps runScript as a plain (String) -> Unit, so callers only pass a script name.
 */
package dev.nymph.auto.ui.compose

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.nymph.auto.core.model.Script

/** 回调：按脚本名运行脚本. */
internal class RunScriptCallback(
    private val viewModel: AppViewModel,
    private val context: Context,
    private val consent: MutableState<Script?>
) : (String) -> Unit {
    /**
     * Any Script runScript passes to the lambda is written into consent.value.
     */
    override fun invoke(name: String) = runScript(viewModel, context, { consent.value = it }, name)
}
