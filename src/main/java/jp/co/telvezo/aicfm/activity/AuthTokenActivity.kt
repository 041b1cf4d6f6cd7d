/*
 * Collects a four-digit code typed one digit per field, posts it to a registration endpoint, and
 * on success stores the address passed in the launching intent and returns to the settings screen.
 * Four shared listeners drive the fields: a text watcher and the keyboard Done action move focus
 * forward, a backspace key listener moves it back, and a focus listener handles placeholders and
 * the keyboard. The send button is enabled only while all four fields parse as integers. It is
 * re-checked on create, whenever a field loses focus, and when the last field is left. The request
 * runs behind a progress dialog, and server error codes choose which dialog is shown.
 */
package jp.co.telvezo.aicfm.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.fragment.CommonProgressFragment
import jp.co.telvezo.aicfm.util.API_ERROR_ACCESSTOKEN_EXPIRED
import jp.co.telvezo.aicfm.util.API_ERROR_ACCESSTOKEN_INVALID
import jp.co.telvezo.aicfm.util.API_ERROR_AUTH_RECEIPT_EXPIRED
import jp.co.telvezo.aicfm.util.API_ERROR_DEVICE_REMOVEALED
import jp.co.telvezo.aicfm.util.API_ERROR_MAIL_DUPLICATE_USER
import jp.co.telvezo.aicfm.util.API_ERROR_TOKEN_DISAGREMENT
import jp.co.telvezo.aicfm.util.API_ERROR_TOKEN_EXPIRE
import jp.co.telvezo.aicfm.util.FUEL_NETWORK_ERROR_STATUS_CODE
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.getLogTag
import jp.co.telvezo.aicfm.util.putPreferenceSrting
import jp.co.telvezo.aicfm.util.showAccessTokenError
import jp.co.telvezo.aicfm.util.showDeviceReleaseError
import jp.co.telvezo.aicfm.util.showReceiptExpiredError
import kotlinx.android.synthetic.main.activity_auth_token.*

class AuthTokenActivity : AppCompatActivity() {

    // Fires after every edit in any of the four fields but advances only when the text parses as
    // an integer. Clearing a field, or the "-" placeholder, therefore never moves focus. The
    // setText("") calls in the focus listener and in moveFocusBack also pass through here without
    // advancing.
    private val mTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // The send button follows every edit, so a digit deleted in place disables it.
            btn_change?.isEnabled = isForwardEnable()
            if (s.toString().toIntOrNull() == null) return
            moveFocusForward()
        }
    }

    // On gaining focus, non-numeric content such as the "-" placeholder is wiped so the user types
    // over it. A digit that is already there is kept, with the cursor moved to its end.
    private val mEditTextFocusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View?, hasFocus: Boolean) {
            val inputMethod = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (hasFocus) {
                val editText = view as EditText
                if (editText.text.toString().toIntOrNull() == null) {
                    editText.setText("")
                } else {
                    editText.setSelection(editText.text.length)
                }
                inputMethod.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            } else {
                // The button's state is recalculated here each time a field is left, as the text
                // watcher does after each edit.
                val btn = findViewById<Button>(R.id.btn_change)
                btn.isEnabled = isForwardEnable()
                val editText = view as EditText

                // The "-" placeholder fails toIntOrNull, so a field left blank keeps the send
                // button disabled.
                if (editText.text.isNullOrEmpty()) {
                    editText.setText("-")
                }
                inputMethod.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        }
    }

    // Pressing Done on the keyboard acts like typing a digit and moves to the next field.
    private val mEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                moveFocusForward()
                return true
            }
            return false
        }
    }

    // Only ACTION_DOWN is handled, so one key press moves focus once rather than on both down and
    // up. Returning false lets the field still process the delete key itself.
    private val mOnBackSpaceListener = object : View.OnKeyListener {
        override fun onKey(view: View?, keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    val editText = view as EditText
                    // Moves back when there is nothing left to delete here, or when the cursor is
                    // before the first character.
                    if (editText.text.isNullOrEmpty() || editText.selectionStart == 0) {
                        moveFocusBack()
                    }
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_token)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        setEditTextActions()

        // All fields start without a number, so the button starts disabled unless the layout
        // supplies digits.
        btn_change?.isEnabled = isForwardEnable()
        btn_change?.setOnClickListener(
            {
                callRegisterEmail()
            }
        )

        btn_back?.setOnClickListener(
            {
                finish()
            }
        )

        val host = getString(R.string.api_base)
        val description = findViewById<TextView>(R.id.text_auth_description)
        description.text = getString(R.string.token_description, host)
    }

    private fun setEditTextActions() {
        // Tapping the area around the fields always starts entry at the first field.
        edit_text_parent.setOnClickListener({
            edit_first.requestFocus()
        })

        edit_first.onFocusChangeListener = mEditTextFocusListener
        edit_second.onFocusChangeListener = mEditTextFocusListener
        edit_third.onFocusChangeListener = mEditTextFocusListener
        edit_forth.onFocusChangeListener = mEditTextFocusListener

        edit_first.setOnEditorActionListener(mEditorActionListener)
        edit_second.setOnEditorActionListener(mEditorActionListener)
        edit_third.setOnEditorActionListener(mEditorActionListener)
        edit_forth.setOnEditorActionListener(mEditorActionListener)

        edit_first.addTextChangedListener(mTextWatcher)
        edit_second.addTextChangedListener(mTextWatcher)
        edit_third.addTextChangedListener(mTextWatcher)
        edit_forth.addTextChangedListener(mTextWatcher)

        edit_first.setOnKeyListener(mOnBackSpaceListener)
        edit_second.setOnKeyListener(mOnBackSpaceListener)
        edit_third.setOnKeyListener(mOnBackSpaceListener)
        edit_forth.setOnKeyListener(mOnBackSpaceListener)
    }

    // Checks the fields in order and moves to the one after the focused field. From the last field
    // it refreshes the button and hands focus to the container, which makes the last field lose
    // focus.
    private fun moveFocusForward() {
        if (edit_first.hasFocus()) {
            edit_second.requestFocus()
        } else if (edit_second.hasFocus()) {
            edit_third.requestFocus()
        } else if (edit_third.hasFocus()) {
            edit_forth.requestFocus()
        } else if (edit_forth.hasFocus()) {
            val btn = findViewById<Button>(R.id.btn_change)
            btn.isEnabled = isForwardEnable()
            edit_text_parent.requestFocus()
        }
    }

    // The field focus moves to is cleared, so the next digit typed replaces it. Backspace in the
    // first field sends focus to the container instead.
    private fun moveFocusBack() {
        when {
            edit_first.hasFocus() -> edit_text_parent.requestFocus()
            edit_second.hasFocus() -> {
                edit_first.requestFocus()
                edit_first.setText("")
            }
            edit_third.hasFocus() -> {
                edit_second.requestFocus()
                edit_second.setText("")
            }
            edit_forth.hasFocus() -> {
                edit_third.requestFocus()
                edit_third.setText("")
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // The progress dialog is dismissed in the response callback before either branch runs, so
    // every outcome removes it.
    private fun callRegisterEmail() {
        val progress = CommonProgressFragment()
        progress.show(supportFragmentManager, "")

        Fuel.post(this.createUrl(R.string.api_mail_address_register))
            .header(this.createHeaderWithToken())
            .body(createRequestBody())
            .responseJson { _, response, result ->
                progress.dismiss()
                when (result) {
                    is Result.Success -> {
                        // The HTTP call can succeed while the body reports failure. Only a true
                        // "result" counts as registered; anything else goes to the generic error
                        // dialog.
                        val resultObject = Gson().fromJson(result.value.content, JsonObject::class.java)
                        val resultCode = resultObject.get("result")
                        if (resultCode.asBoolean) {
                            successRegister()
                        } else {
                            showErrorDialog(response.statusCode, result)
                        }
                    }

                    is Result.Failure -> {
                        Log.d(getLogTag(), result.error.toString())
                        // Codes 1000 to 1003 get dedicated dialogs; every other code falls through
                        // to showErrorDialog.
                        when (result.getErrorCode().toInt()) {
                            API_ERROR_ACCESSTOKEN_INVALID, API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError(this)
                            API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError(this)
                            API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError(this)
                            else -> showErrorDialog(response.statusCode, result)
                        }
                    }
                }
            }
    }

    // Joins the four fields in order, so "1", "2", "3", "4" becomes the JSON body {"code":"1234"}.
    private fun createRequestBody(): String {
        val sb = StringBuffer()
        sb.append(edit_first.text.toString())
        sb.append(edit_second.text.toString())
        sb.append(edit_third.text.toString())
        sb.append(edit_forth.text.toString())
        return Gson().toJson(mapOf("code" to sb.toString()))
    }

    // Returns false as soon as a field is empty, holds "-", or otherwise fails integer parsing.
    // Returns true only when all four fields parse.
    private fun isForwardEnable(): Boolean {
        if (edit_first.text.toString().toIntOrNull() == null) return false
        if (edit_second.text.toString().toIntOrNull() == null) return false
        if (edit_third.text.toString().toIntOrNull() == null) return false
        return (edit_forth.text.toString().toIntOrNull() != null)
    }

    private fun successRegister() {
        // The address comes from the extra that started this activity and is saved to preferences
        // only after the server confirms the code.
        val email = intent.getStringExtra("INTENT_KEY_ADDRESS")
        this.putPreferenceSrting("PREFERENCE_KEY_REGISTER_ADDRESS", email)

        // With CLEAR_TOP plus SINGLE_TOP, an existing SettingActivity in the task is brought
        // forward and the activities above it are finished. No new copy is created in that case.
        val intent = Intent(this, SettingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        this.startActivity(intent)
    }

    private fun showErrorDialog(statusCode: Int, result: Result<Json, FuelError>) {
        // A status code of -1 is treated as no response reaching the app, so a network message is
        // shown instead of any server error code.
        val errMessage = if (statusCode == FUEL_NETWORK_ERROR_STATUS_CODE) {
            getString(R.string.set_address_err_network)
        } else {
            // 1201, 1203 and 1204 have their own messages. Any other code is inserted into the
            // generic API error text.
            when (result.getErrorCode().toInt()) {
                API_ERROR_MAIL_DUPLICATE_USER -> getString(R.string.set_address_err_duplicate)
                API_ERROR_TOKEN_DISAGREMENT -> getString(R.string.token_err_disagreement)
                API_ERROR_TOKEN_EXPIRE -> getString(R.string.token_err_expired)
                else -> getString(R.string.token_err_api, result.getErrorCode())
            }
        }
        AlertDialog.Builder(this)
            .setMessage(errMessage)
            .setPositiveButton(R.string.btn_common_forward) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
