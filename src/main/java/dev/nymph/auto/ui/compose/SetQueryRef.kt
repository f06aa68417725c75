package dev.nymph.auto.ui.compose

/** 方法引用：转发到 [AppViewModel.setQuery]. */
internal class SetQueryRef(private val viewModel: AppViewModel) : (String) -> Unit {
    /**
     * The string goes straight through; the view model is fixed at construction.
     */
    override fun invoke(p0: String) = viewModel.setQuery(p0)
}
