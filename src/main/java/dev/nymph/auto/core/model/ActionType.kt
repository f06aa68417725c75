package dev.nymph.auto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ActionType {
    /**
     * Each serial name is the camelCase form of its constant name. New entries should follow the
     * same pattern.
     */
    @SerialName("tap") TAP,
    @SerialName("longPress") LONG_PRESS,
    @SerialName("swipe") SWIPE,
    @SerialName("curve") CURVE,
    /** Multiple independent gestures fired back-to-back. */
    @SerialName("multiTap") MULTI_TAP,
    /** One action whose fingers dispatch as a single simultaneous
     *  multi-stroke gesture. Distinct from [MULTI_TAP], which is several
     *  independent gestures fired back-to-back. */
    @SerialName("multiFinger") MULTI_FINGER,
    /** Replay of a previously recorded gesture. */
    @SerialName("replay") REPLAY,
    @SerialName("pinchOut") PINCH_OUT,
    @SerialName("pinchIn") PINCH_IN,
    @SerialName("clickImage") CLICK_IMAGE,
    @SerialName("clickText") CLICK_TEXT,
    @SerialName("clickColor") CLICK_COLOR,
    /** Tap the accessibility node matching the action's target text. */
    @SerialName("clickNode") CLICK_NODE,
    /** Tap the area an on-device AI model locates for the action's prompt text. */
    @SerialName("clickAi") CLICK_AI,
    /** Dispatch a single KeyEvent. */
    @SerialName("key") KEY,
    /** Type text into an editable node matched by the action's target. */
    @SerialName("input") INPUT,
    @SerialName("openApp") OPEN_APP,
    @SerialName("openLink") OPEN_LINK,
    /** Close an app. */
    @SerialName("closeApp") CLOSE_APP,
    @SerialName("runActions") RUN_ACTIONS,
    @SerialName("runScript") RUN_SCRIPT,
    @SerialName("runJs") RUN_JS,
    @SerialName("wait") WAIT,
    /** Jump the macro's program counter to another action. */
    @SerialName("goto") GOTO,
    // Exit the running macro.
    @SerialName("stop") STOP,
    @SerialName("setVar") SET_VAR,
    /** Capture text from the accessibility tree into a variable. */
    @SerialName("captureToVar") CAPTURE_TO_VAR,
    @SerialName("toast") TOAST,
    @SerialName("varDialog") VAR_DIALOG,
}
