/*
 * First step of a tutorial flow: the user enters a mail address, which is checked locally against
 * MATCHER_EMAIL and then posted to a verify API, and on success the flow moves to
 * AuthTokenFragment with the address in its arguments. The fragment drives buttons and a toolbar
 * that belong to the host activity, which it casts to TutorialBaseActivity, so it only works
 * inside that activity. A progress dialog covers the request. The response chooses between
 * advancing, a splash error screen on the activity, or an alert whose text depends on the HTTP
 * status and on the error code read by getErrorCode.
 */
package jp.co.telvezo.aicfm.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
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
import jp.co.telvezo.aicfm.util.API_ERROR_MAIL_DUPLICATE
import jp.co.telvezo.aicfm.util.API_ERROR_STATUS_CODE_503
import jp.co.telvezo.aicfm.util.FUEL_NETWORK_ERROR_STATUS_CODE
import jp.co.telvezo.aicfm.util.MATCHER_EMAIL
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.logTag

class SetAddressFragment : Fragment() {

    private var mCameraNameFragment: SetCameraNameFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<EditText>(R.id.edit_mail)
          .addTextChangedListener(object : TextWatcher {
              override fun afterTextChanged(s: Editable?) {

                  // The send button is looked up through the activity, and it is enabled only
                  // while the field holds at least one character.
                  activity?.findViewById<View>(R.id.btn_send_mail)?.apply {
                      isEnabled = s!!.isNotEmpty()
                  }
              }

              override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

              }

              override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

              }
          })

        view.findViewById<Button>(R.id.btn_send_mail)
          .setOnClickListener {
              // The format check runs before any network call; a mismatch only shows an alert and
              // sends nothing.
              if (MATCHER_EMAIL.matches(view.findViewById<EditText>(R.id.edit_mail).text.toString())) {
                  callVerifyEmail()
              } else {
                  AlertDialog.Builder(activity!!)
                    .setMessage(R.string.set_address_err_format)
                    .setPositiveButton(R.string.btn_common_forward) { dialog, _ -> dialog.dismiss() }
                    .show()
              }
          }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this step, including back navigation from the token step, so the
        // host's back and forward buttons are hidden again and send is re-enabled from whatever
        // text remains in the field.
        activity?.let {
            it.findViewById<Button>(R.id.btn_back)?.apply {
                visibility = View.GONE
            }
            it.findViewById<Button>(R.id.btn_forward)?.apply {
                visibility = View.GONE
            }
            it.findViewById<Button>(R.id.btn_forward)?.apply {
                isEnabled = !TextUtils.isEmpty(it.findViewById<EditText>(R.id.edit_mail).text)
            }
            it.findViewById<Button>(R.id.btn_send_mail)?.apply {
                isEnabled = !TextUtils.isEmpty(it.findViewById<EditText>(R.id.edit_mail).text)
            }
            it.findViewById<TextView>(R.id.toolbar_title)
              ?.apply {
                  text = it.getString(R.string.set_address_title)
              }
            (activity as TutorialBaseActivity).setStepsSelected(R.id.step_first)
            (activity as TutorialBaseActivity).setToolbarBackButton(false)
        }
    }

    private fun callVerifyEmail() {
        val progressDialogFragment = CommonProgressFragment()
        // The dialog is dismissed first thing in the response callback, whatever the outcome.
        progressDialogFragment.show(fragmentManager, "")
        val url = createUrl(activity, R.string.api_mail_address_verify)

        // The body is JSON built from the current field and checkbox, and it is sent with the
        // header from createHeaderWithToken.
        Fuel.post(url)
          .header(createHeaderWithToken(activity))
          .body(createRequestBody())
          .responseJson { _, response, result ->
              progressDialogFragment.dismiss()

              when (result) {
                  is Result.Success -> {
                      // A successful HTTP response still counts as a failure unless its JSON
                      // "result" field is true; false leads to the same alert path as HTTP errors.
                      if (Gson().fromJson(result.value.content, JsonObject::class.java)["result"].asBoolean) {
                          showSetToken()
                      } else {
                          showErrorDialog(response.statusCode, result)
                      }
                  }

                  is Result.Failure -> {
                      Log.d(logTag, result.error.toString())
                      val errorCode = getErrorCode(result)
                      // Codes 1000 to 1003 hand control to the activity's splash error screens.
                      // Every other code, including the one showErrorDialog treats as a duplicate,
                      // ends in an alert.
                      when (errorCode.toInt()) {
                          API_ERROR_ACCESSTOKEN_INVALID,
                          API_ERROR_ACCESSTOKEN_EXPIRED -> {
                              (activity as TutorialBaseActivity).callShowSplashAccessTokenError()
                          }
                          API_ERROR_DEVICE_REMOVEALED -> {
                              (activity as TutorialBaseActivity).callShowSplashDeviceReleaseError()
                          }
                          API_ERROR_AUTH_RECEIPT_EXPIRED -> {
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

    private fun showSetToken() {
        // Replacing the container and adding the transaction to the back stack lets back return
        // here, which runs onResume again.
        fragmentManager?.beginTransaction()?.run {
            val fragment = AuthTokenFragment()
            val args = Bundle().apply {
                // The address is read again from the field at this moment and passed under the key
                // "address".
                putString("address",
                  view!!.findViewById<EditText>(R.id.edit_mail).text.toString())
            }

            fragment.arguments = args
            replace(R.id.fragment_container, fragment)
            addToBackStack(null)
            commit()
        }
    }

    private fun createRequestBody(): String {
        // mapOf keeps insertion order, so the JSON lists mailAddress (the field text) first and
        // then reportSendFlag, which is true when the box is checked.
        return Gson().toJson(mapOf(
          "mailAddress" to
            view!!.findViewById<EditText>(R.id.edit_mail).text.toString(),
          "reportSendFlag" to view!!.findViewById<AppCompatCheckBox>(R.id.send_report_checkbox).isChecked)
        )
    }

    private fun showErrorDialog(statusCode: Int, result: Result<Json, FuelError>) {
        // A status of -1 is taken as a network failure and 503 gets its own message. For any other
        // status, the error code from the response selects the duplicate message when it is 1200,
        // and otherwise the generic API message with the code filled in.
        val message = when (statusCode) {
            FUEL_NETWORK_ERROR_STATUS_CODE -> getString(R.string.set_address_err_network)
            API_ERROR_STATUS_CODE_503 -> getString(R.string.set_address_err_sendgrid)
            else -> {
                val errorCode = getErrorCode(result)
                if (errorCode.toInt() == API_ERROR_MAIL_DUPLICATE) {
                    getString(R.string.set_address_err_duplicate)
                } else {
                    getString(R.string.set_address_err_api, errorCode)
                }
            }
        }

        AlertDialog.Builder(activity!!)
          .setMessage(message)
          .setPositiveButton(R.string.btn_common_forward) { dialog, _ ->
              dialog.dismiss()
          }
          .show()
    }
}
