package dev.nymph.auto.ui.compose

import dev.nymph.auto.core.visual.VisualConfig

/** 回调：转发到 [AppViewModel.setVisual]. */
internal class SetVisualCallback(private val viewModel: AppViewModel) : (VisualConfig) -> Unit {
    /**
     * The whole config is passed as given, not merged with the current one.
     */
    override fun invoke(config: VisualConfig) = viewModel.setVisual(config)
}
