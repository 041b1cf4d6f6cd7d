/*
 * Collects a camera name during a tutorial step and registers it with the server. A text watcher
 * and onResume keep the host activity's forward button enabled only while the name field has text.
 * Clicking forward trims the input and either shows a blank-name dialog or calls
 * callRegisterCamera. That method posts the name with a token header behind a progress dialog. On
 * a true result it saves the name to preferences and moves to SetContentFragment; otherwise it
 * maps error codes to splash screens on TutorialBaseActivity or to a message dialog.
 */
package jp.co.telvezo.aicfm.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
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
import jp.co.telvezo.aicfm.util.API_ERROR_CAMERA_NAME_DUPLICATE
import jp.co.telvezo.aicfm.util.API_ERROR_CAMERA_NAME_FORMAT
import jp.co.telvezo.aicfm.util.API_ERROR_DEVICE_REMOVEALED
import jp.co.telvezo.aicfm.util.CAMERA_NAME_MAX_LENGTH
import jp.co.telvezo.aicfm.util.FUEL_NETWORK_ERROR_STATUS_CODE
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.filter
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.putPreferenceSrting

class SetCameraNameFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_camera_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Enables the activity's forward button only while the field has at least one character.
        // The text is not trimmed here, so whitespace-only input still enables the button and is
        // rejected later in the click handler.
        this.view!!.findViewById<EditText>(R.id.edit_camera_name).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                activity?.findViewById<View>(R.id.btn_forward)?.let {
                    it.isEnabled = s?.length!! > 0
                }
            }
        })

        val editCameraName = this.view!!.findViewById<EditText>(R.id.edit_camera_name)
        // Assigning filters replaces any the layout declared, so both the shared filter and the
        // 20-character limit must be listed together.
        editCameraName.filters = arrayOf(filter, InputFilter.LengthFilter(CAMERA_NAME_MAX_LENGTH))

        activity?.findViewById<Button>(R.id.btn_forward)?.let {
            // The forward button belongs to the activity, so this listener replaces whatever click
            // handler it had before and sends clicks to this fragment's registration.
            it.setOnClickListener {
                val editStr = this.view!!.findViewById<EditText>(R.id.edit_camera_name).text.toString().trim()

                // Checks the trimmed text, so an input such as "   " becomes empty here and shows
                // the blank-name dialog instead of sending a request.
                if (TextUtils.isEmpty(editStr)) {
                    AlertDialog.Builder(activity!!)
                        .setMessage(R.string.set_cameraname_err_blank)
                        .setPositiveButton(R.string.btn_common_forward) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .show()
                } else {
                    callRegisterCamera(editStr)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.let {
            val forward = it.findViewById<Button>(R.id.btn_forward)
            forward?.apply { visibility = View.VISIBLE }

            val back = it.findViewById<Button>(jp.co.telvezo.aicamera.mobile.R.id.btn_back)
            back?.apply { visibility = View.VISIBLE }

            val forwardButton = it.findViewById<Button>(R.id.btn_forward)
            forwardButton?.let { btn ->
                val editText = it.findViewById<EditText>(R.id.edit_camera_name)
                // Sets the enabled state from the field's current text when the page resumes,
                // because the shared button's state is not kept by this fragment.
                btn.isEnabled = !TextUtils.isEmpty(editText.text)
            }

            val title = it.findViewById<TextView>(R.id.toolbar_title)
            title?.let { text ->
                text.apply { this.text = it.getString(R.string.set_cameraname_title) }
            }

            (activity as TutorialBaseActivity).setStepsSelected(jp.co.telvezo.aicamera.mobile.R.id.step_third)

            (activity as TutorialBaseActivity).setToolbarBackButton(true)
        }
    }

    /**
     * カメラ名を登録する
     */
    private fun callRegisterCamera(editStr: String) {
        // Shown before the request and dismissed as the first step of the response callback, so it
        // closes on success and on failure alike.
        val fragment = CommonProgressFragment()
        fragment.show(fragmentManager, "")

        // APIのURLを作成
        val url = createUrl(activity, R.string.api_device_name_register)

        // With the input "Front door", the body becomes {"cameraName":"Front door"}.
        val names = mapOf("cameraName" to editStr)
        val body = Gson().toJson(names)

        val request = Fuel.post(url).header(createHeaderWithToken(activity))
        request.body(body).responseJson { _, response, result ->
            fragment.dismiss()

            when (result) {
                is Result.Success -> {
                    val jsonRegister =
                        Gson().fromJson(result.value.content, JsonObject::class.java)
                    // An HTTP success is not enough on its own. The body's "result" flag must be
                    // true before the name is stored and the next page opens. If it is false, the
                    // error dialog is shown with the response status.
                    if (jsonRegister["result"].asBoolean) {
                        // SharedPreferencesにカメラ名の設定値を保存する
                        putPreferenceSrting(
                            activity!!,
                            "PREFERENCE_KEY_DEVICE_NAME",
                            editStr
                        )

                        showSetContent()
                    } else {
                        showErrorDialog(response.statusCode, result)
                    }
                }

                is Result.Failure -> {
                    Log.d(logTag, result.error.toString())
                    // Codes 1000 and 1001 share one handler, while 1002 and 1003 each call their
                    // own activity method. Any other code falls through to the error dialog.
                    when(getErrorCode(result).toInt()){
                        API_ERROR_ACCESSTOKEN_INVALID,
                        API_ERROR_ACCESSTOKEN_EXPIRED ->
                            (activity as TutorialBaseActivity).callShowSplashAccessTokenError()
                        API_ERROR_DEVICE_REMOVEALED ->
                            (activity as TutorialBaseActivity).callShowSplashDeviceReleaseError()
                        API_ERROR_AUTH_RECEIPT_EXPIRED ->
                            (activity as TutorialBaseActivity).callShowSplashReceiptExpiredError()
                        else -> showErrorDialog(response.statusCode, result)
                    }
                }
            }
        }
    }

    //進捗画面終了後に、設定したカメラ名を表示する画面へ遷移
    private fun showSetContent() {
        // Adding the replacement to the back stack means pressing back returns to this name step.
        val transaction = fragmentManager?.beginTransaction()
        transaction?.let {
            it.replace(R.id.fragment_container, SetContentFragment())
            it.addToBackStack(null)
            it.commit()
        }
    }

    // エラー内容を示すダイアログを表示
    private fun showErrorDialog(statusCode: Int, result: Result<Json, FuelError>) {
        // A status code of -1 means no HTTP response was received, so the network message is
        // shown. Otherwise 1300 and 1301 get their own messages, and any other code is formatted
        // into the generic API error string, such as code 1500.
        val statusMsg = if (statusCode != FUEL_NETWORK_ERROR_STATUS_CODE) {
            val errorCode = getErrorCode(result)
            when (errorCode.toInt()) {
                API_ERROR_CAMERA_NAME_DUPLICATE -> getString(R.string.set_cameraname_err_duplicate)
                API_ERROR_CAMERA_NAME_FORMAT -> getString(R.string.set_cameraname_err_format)
                else -> getString(R.string.set_cameraname_err_api, errorCode)
            }
        } else {
            getString(R.string.set_cameraname_err_network)
        }

        AlertDialog.Builder(activity!!)
            .setMessage(statusMsg)
            .setPositiveButton(R.string.btn_common_forward) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .show()
    }
}
