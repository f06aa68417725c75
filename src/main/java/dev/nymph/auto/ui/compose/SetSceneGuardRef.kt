package dev.nymph.auto.ui.compose

/** 方法引用：转发到 [AppViewModel.setSceneGuard]；场景守卫开关. */
internal class SetSceneGuardRef(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * The flag is passed as given; the state default is on.
     */
    override fun invoke(p0: Boolean) = viewModel.setSceneGuard(p0)
}
