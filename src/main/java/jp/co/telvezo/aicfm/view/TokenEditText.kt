/*
 * Adjusts an edit text's soft-keyboard behaviour in two ways. On release of the back key before
 * the IME handles it, focus moves to the parent view. Every input connection the IME opens is
 * wrapped, so a single-character backward delete becomes DEL key events instead of a text edit.
 */
package jp.co.telvezo.aicfm.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.appcompat.widget.AppCompatEditText

class TokenEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    /*
     *　EditTextがフォーカスされている状態で "戻るボタン" を押下時の処理.
     *　フォーカスを外す
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Throws ClassCastException if the parent is not a View. Returning super's result still
        // lets the back key reach the IME as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            //キーボードを非表示
            //手動でフォーカスが外れるとキーボードは自動で非表示されます。
            val baseView = parent as View
            baseView.isFocusable = true
            baseView.isFocusableInTouchMode = true
            baseView.requestFocus()
        }
        //戻り値はboolean型ですが、今回使用しないのでsuperの戻り値とします。
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        // Passing true marks the wrapper as mutable, so it may later be given a different target
        // connection.
        return TokenInputConnection(connection, true)
    }

    private inner class TokenInputConnection(target: InputConnection, mutable: Boolean) :
        InputConnectionWrapper(target, mutable) {

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            val result: Boolean
            // Turns a one-character backspace into DEL down/up events, so key listeners see it. If
            // the down event fails, the up event is never sent because && short-circuits.
            if (beforeLength == 1 && afterLength == 0) {
                // backspace
                if (sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                ) {
                    result = true
                } else {
                    result = false
                }
            } else {
                // Every other delete size, including forward deletes, goes to the wrapped
                // connection unchanged.
                result = super.deleteSurroundingText(beforeLength, afterLength)
            }

            return result
        }
    }

}
