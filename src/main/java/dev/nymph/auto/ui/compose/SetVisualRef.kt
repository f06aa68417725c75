package dev.nymph.auto.ui.compose

import dev.nymph.auto.core.visual.VisualConfig

/** 方法引用：转发到 [AppViewModel.setVisual]. */
internal class SetVisualRef(private val viewModel: AppViewModel) : (VisualConfig) -> Unit {
    /**
     * The whole config is passed as given, not merged with the current one.
     */
    override fun invoke(p0: VisualConfig) = viewModel.setVisual(p0)
}
