package dev.nymph.auto.ui.compose

import dev.nymph.auto.core.runner.RecognitionTuning

/** 方法引用：转发到 [AppViewModel.setRecognition]；识别调参. */
internal class SetRecognitionRef(private val viewModel: AppViewModel) : (RecognitionTuning) -> Unit {
    /**
     * The tuning object is passed unchanged to the view model.
     */
    override fun invoke(p0: RecognitionTuning) = viewModel.setRecognition(p0)
}
