package dev.nymph.auto.ui.compose

/** 回调：转发到 [AppViewModel.setSceneGuard]；场景守卫开关. */
internal class SetSceneGuardCallback(private val viewModel: AppViewModel) : (Boolean) -> Unit {
    /**
     * The flag is passed as given; the state default is on.
     */
    override fun invoke(enabled: Boolean) = viewModel.setSceneGuard(enabled)
}
