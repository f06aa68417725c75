package dev.nymph.auto.ui.compose

import dev.nymph.auto.core.runner.RecognitionTuning

/** 回调：转发到 [AppViewModel.setRecognition]；识别调参. */
internal class SetRecognitionCallback(private val viewModel: AppViewModel) : (RecognitionTuning) -> Unit {
    /**
     * The tuning object is passed unchanged to the view model.
     */
    override fun invoke(tuning: RecognitionTuning) = viewModel.setRecognition(tuning)
}
