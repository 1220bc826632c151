package tv.tornelia.app

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

object TvSearchInputPolicy {
    enum class Action {
        PASS,
        SUBMIT,
        CONSUME,
    }

    fun editorAction(
        actionId: Int,
        keyCode: Int? = null,
        keyAction: Int? = null,
        repeatCount: Int = 0,
        canceled: Boolean = false,
    ): Action {
        // Without a key event only the search IME action submits; any other
        // editor action is consumed. Enter keys submit only on the first down.
        if (keyCode == null && keyAction == null) {
            // An editor action without a key event submits only for IME_ACTION_SEARCH and only
            // when not canceled.
            return if (actionId == EditorInfo.IME_ACTION_SEARCH && !canceled) Action.SUBMIT else Action.CONSUME
        }
        // Keys other than Enter and numpad Enter pass through untouched.
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return Action.PASS
        }
        if (keyAction == null) return Action.PASS
        // Enter submits only on the first uncanceled down; repeats and the up event are consumed
        // so a hold submits once.
        return if (
            keyAction == KeyEvent.ACTION_DOWN && repeatCount == 0 && !canceled
        ) Action.SUBMIT else Action.CONSUME
    }

    fun shouldOpenKeyboardShortcut(
        isBrowsing: Boolean,
        editing: Boolean,
        keyCode: Int,
    ): Boolean = isBrowsing && !editing && keyCode == KeyEvent.KEYCODE_MENU
}
