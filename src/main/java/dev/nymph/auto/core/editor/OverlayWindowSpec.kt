package dev.nymph.auto.core.editor

/**
 * The overlay window flag model, as a pure, testable contract.
 *
 * This object holds the flag masks the overlay window may use; the real
 * `WindowManager.LayoutParams` are built from it elsewhere.
 */
object OverlayWindowSpec {

    // android.view.WindowManager.LayoutParams masks.
    const val FLAG_NOT_FOCUSABLE = 0x00000008
    /**
     * Setting both masks gives 0x08 | 0x20 = 0x28, the value STANDARD_FLAGS below relies on.
     */
    const val FLAG_NOT_TOUCH_MODAL = 0x00000020

    /** Snapshot of the window fields the policy reasons about. */
    data class Frame(
        val x: Int,
        val y: Int,
        val flags: Int,
        val type: Int,
        val format: Int,
        val width: Int,
        val height: Int,
    )

    /**
     * Not focusable and not touch-modal: touches outside the window pass through, and the window
     * never takes key focus.
     */
    const val STANDARD_FLAGS = FLAG_NOT_TOUCH_MODAL or FLAG_NOT_FOCUSABLE   // 0x28
    /**
     * Drops FLAG_NOT_FOCUSABLE so the window can receive focus for text input.
     */
    const val INPUT_FLAGS = FLAG_NOT_TOUCH_MODAL                            // 0x20

    /** The only two legal flag masks are exactly 0x28 and 0x20. */
    fun isAllowed(flags: Int): Boolean = flags == STANDARD_FLAGS || flags == INPUT_FLAGS

    /** Text input needs the focusable mask (0x20); otherwise the standard one (0x28). */
    fun flagsFor(inputFocused: Boolean): Int = if (inputFocused) INPUT_FLAGS else STANDARD_FLAGS

    /** Move = mutate only x/y on the original frame (flags/type/format/size kept). */
    fun moved(before: Frame, newX: Int, newY: Int): Frame = before.copy(x = newX, y = newY)

    /**
     * True iff [after] is a pure position translation of [before]: the ONLY
     * field that differs is x and/or y, and the mask stays an allowed one.
     */
    fun isPositionOnlyUpdate(before: Frame, after: Frame): Boolean {
        // Any change in flags, type, format or size disqualifies the update, even if the new mask
        // is allowed.
        val sameFlags = after.flags == before.flags
        val sameType = after.type == before.type
        val sameFormat = after.format == before.format
        val sameSize = after.width == before.width && after.height == before.height
        // Identical frames fail the check; at least one coordinate must move.
        val positionChanged = after.x != before.x || after.y != before.y
        return sameFlags && sameType && sameFormat && sameSize &&
            positionChanged && isAllowed(after.flags)
    }

    /** A flag-mask transition is legal iff BOTH ends are allowed masks. */
    fun isLegalTransition(from: Int, to: Int): Boolean = isAllowed(from) && isAllowed(to)
}
