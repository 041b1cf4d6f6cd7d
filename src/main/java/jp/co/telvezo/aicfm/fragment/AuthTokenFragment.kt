/*
 * Collects a numeric code split across four input fields and posts it to a registration API,
 * opening the camera-name step when the server accepts it. Focus, text, editor-action and key
 * listeners are shared by all four fields so they behave like one input: focus moves forward when
 * a number is typed and back on delete, and an emptied field shows "-". The forward button belongs
 * to the hosting activity and stays disabled until every field parses as an integer. The server's
 * reply leads either to the next fragment, to one of the activity's splash handlers, or to an
 * error dialog.
 */
package jp.co.telvezo.aicfm.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject

import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.activity.TutorialBaseActivity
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
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.putPreferenceSrting
import jp.co.telvezo.aicfm.view.TokenEditText

import kotlinx.android.synthetic.main.fragment_auth_token.*

class AuthTokenFragment : Fragment() {

    // Created on the first accepted code and reused on later successes, so repeated submissions do
    // not build a new instance.
    private var mCameraNameFragment: SetCameraNameFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_auth_token, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This has to run here and not in onCreateView, because the synthetic field references
        // only resolve once the inflated view exists.
        setEditTextActions()

        activity?.let {
            // The forward button is found through the activity, so its click listener is set again
            // each time this fragment's view is created.
            it.findViewById<Button>(R.id.btn_forward)?.setOnClickListener {
                callRegisterEmail()
            }
        }
    }

    // This runs every time the step becomes visible, so it resets toolbar, step indicator and
    // button state that other tutorial steps share.
    override fun onResume() {
        super.onResume()

        activity?.also {

            it.findViewById<Button>(R.id.btn_forward)?.visibility = View.VISIBLE
            it.findViewById<Button>(jp.co.telvezo.aicamera.mobile.R.id.btn_back)?.visibility = View.VISIBLE

            // The button state is recomputed from the current field contents, so values kept from
            // before the pause can enable it straight away.
            it.findViewById<Button>(R.id.btn_forward)?.isEnabled = isForwardEnable()

            it.findViewById<TextView>(R.id.toolbar_title)?.text =
                    it.getString(R.string.set_address_title)

            (activity as TutorialBaseActivity).setStepsSelected(jp.co.telvezo.aicamera.mobile.R.id.step_second)
            (activity as TutorialBaseActivity).setToolbarBackButton(true)

            val apiBaseUrl = it.getString(R.string.api_base)

            val textView = it.findViewById<TextView>(R.id.text_auth_description)
            // The description string is formatted with the API base URL read from resources.
            textView.text =
                it.getString(R.string.token_description, apiBaseUrl)
        }
    }

    private fun setEditTextActions() {

        // Tapping anywhere on the container starts input at the first field.
        edit_text_parent.setOnClickListener {
            edit_first.requestFocus()
        }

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

    // This listener is shared by the four fields, so the view it receives tells which field
    // changed focus.
    private val mEditTextFocusListener = View.OnFocusChangeListener { v, hasFocus ->

        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (hasFocus) {
            val editText = v as EditText

            // Non-numeric content, such as the "-" placeholder set below, is cleared on entry. A
            // number is kept, with the cursor moved to its end.
            if (editText.text.toString().toIntOrNull() == null) {
                editText.setText("")
            } else {
                editText.setSelection(editText.text.length)
            }

            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        } else {
            // Leaving a field is the point where the forward button is re-evaluated.
            activity!!.findViewById<Button>(R.id.btn_forward)?.isEnabled = isForwardEnable()

            val editText = v as EditText

            if (editText.text == null || editText.text!!.isEmpty()) {
                // "-" is not parsed by toIntOrNull, so a placeholder field still counts as empty
                // in isForwardEnable.
                editText.setText("-")
            }

            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        }
    }

    // Done moves focus to the next field and consumes the event. Any other action returns false
    // and is left to the system.
    private val mEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->

        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {

                moveFocusForward()

                return@OnEditorActionListener true
            }
        }
        false
    }

    private val mTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

            // The forward button follows every edit, so a digit deleted in place disables it.
            activity?.findViewById<Button>(R.id.btn_forward)?.isEnabled = isForwardEnable()

            // Text set to "" or "-" by the other listeners fails this check, so those programmatic
            // changes never move focus. Typing "7" parses and moves focus to the next field.
            if (s.toString().toIntOrNull() == null) {
                return
            }

            moveFocusForward()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    // Focus only moves back when the field is empty or the cursor is at position 0. Checking
    // ACTION_DOWN alone keeps one press from moving twice.
    private val mOnBackSpaceListener = View.OnKeyListener { v, keyCode, event ->

        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> {

                if (event.action == KeyEvent.ACTION_DOWN) {
                    val targetView = v as EditText

                    if (targetView.text == null
                        || targetView.text!!.isEmpty()
                        || targetView.selectionStart == 0) {

                        moveFocusBack()

                    }
                }

                // The result is always false, so the field still handles the delete key itself
                // after focus has moved.
                return@OnKeyListener false
            }
            else -> {
                return@OnKeyListener false
            }
        }
    }

    // Only the focused field decides the target. When nothing has focus, nothing happens.
    private fun moveFocusForward() {
        if (edit_first.hasFocus()) {
            edit_second.requestFocus()
        } else if (edit_second.hasFocus()) {
            edit_third.requestFocus()
        } else if (edit_third.hasFocus()) {
            edit_forth.requestFocus()
        } else if (edit_forth.hasFocus()) {
            activity!!.findViewById<Button>(R.id.btn_forward)?.isEnabled = isForwardEnable()

            // Moving focus to the container makes the last field lose focus, which hides the
            // keyboard through the focus listener.
            edit_text_parent.requestFocus()
        }
    }

    // From the first field there is no earlier field, so focus goes to the container. In the other
    // cases the previous field is focused and then cleared.
    private fun moveFocusBack() {

        var targetView: TokenEditText? = null
        if (edit_first.hasFocus()) {
            edit_text_parent.requestFocus()
        } else if (edit_second.hasFocus()) {
            targetView = edit_first
        } else if (edit_third.hasFocus()) {
            targetView = edit_second
        } else if (edit_forth.hasFocus()) {
            targetView = edit_third
        }

        targetView?.apply {
            requestFocus()
            // Clearing happens after requestFocus, so the focus listener sees the old value first.
            // The cleared "" does not trigger the text watcher's forward move.
            setText("")
        }
    }

    private fun callRegisterEmail() {

        // The progress dialog is dismissed first thing in the response callback, before any branch
        // runs.
        val progress = CommonProgressFragment()
        progress.show(fragmentManager, "")

        val url = createUrl(activity, R.string.api_mail_address_register)

        Fuel.post(url)
            .header(createHeaderWithToken(activity))
            .body(createRequestBody())
            .responseJson { _, response, result ->

                progress.dismiss()
                // Left by back while the request ran: the fragment is detached, and the answer is
                // dropped.
                if (activity == null) return@responseJson
                when (result) {
                    is Result.Success -> {

                        val jsonString = result.value.content
                        val jsonObject = Gson().fromJson(jsonString, JsonObject::class.java)
                        // An HTTP success still needs the body's "result" flag to be true. If it
                        // is false, the error dialog is shown.
                        if (jsonObject.get("result").asBoolean) {
                            showSetCameraName()
                        } else {
                            showErrorDialog(response.statusCode, result)
                        }
                    }
                    is Result.Failure -> {
                        Log.d(logTag, result.error.toString())

                        val errorCode = getErrorCode(result)
                        // Codes 1000 to 1003 are handed to the activity's splash handlers instead
                        // of a dialog. 1000 and 1001 share a handler.
                        when (errorCode.toInt()) {
                            API_ERROR_ACCESSTOKEN_INVALID, API_ERROR_ACCESSTOKEN_EXPIRED -> {
                                (activity as TutorialBaseActivity).callShowSplashAccessTokenError()
                            }
                            API_ERROR_DEVICE_REMOVEALED -> {
                                (activity as TutorialBaseActivity).callShowSplashDeviceReleaseError()
                            }
                            API_ERROR_AUTH_RECEIPT_EXPIRED -> { // receipt expired
                                (activity as TutorialBaseActivity).callShowSplashReceiptExpiredError()
                            }
                            else -> {
                                showErrorDialog(response.statusCode, result)
                            }
                        }
                    }
                }
            }
    }

    // Joins the four fields in order without separators. For "1", "2", "3", "4" the body is
    // {"code":"1234"}.
    private fun createRequestBody(): String {

        val token = StringBuffer()
        token.append(edit_first.text.toString())
        token.append(edit_second.text.toString())
        token.append(edit_third.text.toString())
        token.append(edit_forth.text.toString())

        val requestMap = mapOf("code" to "$token")

        return Gson().toJson(requestMap)
    }

    private fun showSetCameraName() {

        // The address passed in this fragment's arguments is saved to preferences before the next
        // step is shown.
        val address = arguments!!.getString("address")
        putPreferenceSrting(activity!!, "PREFERENCE_KEY_REGISTER_ADDRESS", address)

        val transaction = fragmentManager?.beginTransaction()

        if (mCameraNameFragment == null)
            mCameraNameFragment = SetCameraNameFragment()

        transaction?.let {
            // The top back-stack entry is popped, and the replacement is then recorded as its own
            // entry, so back navigation skips the popped step.
            fragmentManager?.popBackStack()
            it.replace(R.id.fragment_container, mCameraNameFragment!!)
            it.addToBackStack(null)
            it.commit()
        }
    }

    // Every field must parse as an Int. "" and the "-" placeholder both fail.
    private fun isForwardEnable(): Boolean {
        if (edit_first.text.toString().toIntOrNull() == null) return false
        if (edit_second.text.toString().toIntOrNull() == null) return false
        if (edit_third.text.toString().toIntOrNull() == null) return false
        if (edit_forth.text.toString().toIntOrNull() == null) return false
        return true
    }

    private fun showErrorDialog(statusCode: Int, result: Result<Json, FuelError>) {

        val message: String
        // A status code of -1 selects the network message without looking up an error code.
        if (statusCode == FUEL_NETWORK_ERROR_STATUS_CODE) {
            message = getString(R.string.set_address_err_network)
        } else {

            val errorCode = getErrorCode(result)
            // 1201, 1203 and 1204 have their own messages. Any other code is inserted into a
            // generic API error string.
            message = when (errorCode.toInt()) {
                API_ERROR_MAIL_DUPLICATE_USER -> getString(R.string.set_address_err_duplicate)
                API_ERROR_TOKEN_DISAGREMENT -> getString(R.string.token_err_disagreement)
                API_ERROR_TOKEN_EXPIRE -> getString(R.string.token_err_expired)
                else -> getString(R.string.token_err_api, errorCode)
            }

        }

        // The dialog's only button just dismisses it, leaving the entered code for the user to
        // edit.
        activity!!.apply {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.btn_common_forward) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }
}
