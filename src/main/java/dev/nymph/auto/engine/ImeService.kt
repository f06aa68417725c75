package dev.nymph.auto.engine

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo

/**
 * 文本输入法：把文本直接"提交"进当前输入框。
 *
 * 输入法本身不可见（onCreateInputView 返回 null），仅作为文本输入通道。
 */
class ImeService : InputMethodService() {

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
    }

    /** 向当前输入目标提交文本 */
    fun commitText(text: String) {
        // Position 1 puts the cursor after the committed text; this is a no-op while no input
        // connection is bound.
        currentInputConnection?.commitText(text, 1)
    }

    /** 模拟一个动作键（如回车/搜索） */
    fun sendKey(keyCode: Int) {
        // Send DOWN then UP so the target sees one complete key press.
        currentInputConnection?.sendKeyEvent(
            KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        )
        currentInputConnection?.sendKeyEvent(
            KeyEvent(KeyEvent.ACTION_UP, keyCode)
        )
    }

    override fun onCreateInputView(): View? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Cleared on destroy, so callers must expect null whenever the service is not running.
        instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        var instance: ImeService? = null
            private set
    }
}
