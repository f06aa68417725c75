/*
 * Models the three outcomes of a run request; being sealed, a `when` over it needs no `else`
 * branch.
 */
package dev.nymph.auto.ui.compose

import dev.nymph.auto.core.model.Script

/** 点「运行」的结果：已启动、需先征得 JS 授权、或失败（附提示）。 */
sealed class RunAttempt {
    data class Started(val name: String) : RunAttempt()
    data class NeedConsent(val script: Script) : RunAttempt()
    data class Failed(val message: String) : RunAttempt()
}
