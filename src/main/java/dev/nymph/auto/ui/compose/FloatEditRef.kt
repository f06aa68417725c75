package dev.nymph.auto.ui.compose

import android.content.Context

/** 方法引用：按脚本名打开悬浮编辑. */
internal class FloatEditRef(private val context: Context) : (String) -> Unit {
    /**
     * Only the context is held; each call supplies the script name.
     */
    override fun invoke(p0: String) = floatEdit(context, p0)
}
