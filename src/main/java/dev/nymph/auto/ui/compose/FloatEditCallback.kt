package dev.nymph.auto.ui.compose

import android.content.Context

/** 回调：按脚本名打开悬浮编辑. */
internal class FloatEditCallback(private val context: Context) : (String) -> Unit {
    /**
     * Only the context is held; each call supplies the script name.
     */
    override fun invoke(name: String) = floatEdit(context, name)
}
