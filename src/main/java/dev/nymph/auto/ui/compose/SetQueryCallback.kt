package dev.nymph.auto.ui.compose

/** 回调：转发到 [AppViewModel.setQuery]. */
internal class SetQueryCallback(private val viewModel: AppViewModel) : (String) -> Unit {
    /**
     * The string goes straight through; the view model is fixed at construction.
     */
    override fun invoke(query: String) = viewModel.setQuery(query)
}
