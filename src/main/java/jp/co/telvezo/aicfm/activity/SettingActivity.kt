/*
 * Loads, shows and edits the device settings: camera name, report mail address and report-send
 * flag. Each resume runs a Fuel GET that fills the views, and only a successful fetch attaches the
 * keyboard and switch listeners that post changes back. A new camera name is committed when the
 * soft keyboard closes, which a global layout listener detects by comparing the visible window
 * frame with the root height. The switch posts its flag as soon as it changes. mBeforeCameraName
 * holds the last confirmed name and is the rollback value when an update fails. Every request
 * shows a CommonProgressFragment until its callback runs, and server codes 1000 to 1003 go to
 * shared dialogs while other codes go to this class's own error dialogs.
 */
package jp.co.telvezo.aicfm.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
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
import jp.co.telvezo.aicfm.util.*
import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 端末情報設定
 */
class SettingActivity : AppCompatActivity(), View.OnClickListener {

    /** 変更前_カメラ名 */
    private lateinit var mBeforeCameraName: String
    /** 変更前_送信先メールアドレス */
    private lateinit var mMailAddress: String
    private var mIsSend: Boolean = false

    /** キーボード表示非表示制御用 */
    private var wasKeyBoardClose = true

    /** The keyboard listener is registered on the first successful fetch only. */
    private var isKeyboardListenerSet = false

    /** キーボード表示チェック用Rect */
    val rect = Rect()

    // Sets up the toolbar with an empty title and an up button, and makes the content and address
    // rows clickable; onClick handles both rows.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // クリックリスナをセット
        setting_content_area.setOnClickListener(this)
        setting_address_area.setOnClickListener(this)
    }

    // Runs on every return to the screen, so edits made in ChangeContentActivity or
    // ChangeAddressActivity show up here. callGetSettingApi is asynchronous, so the name from
    // preferences appears first and the server value replaces it when the response arrives.
    override fun onResume() {
        super.onResume()
        callGetSettingApi()

        // サムネイルのセット
        val uriString = getStringPreference(this, "PREFERENCE_KEY_CONTENT")
        // An empty or missing saved URI string shows the noimage drawable instead of decoding a
        // thumbnail.
        if (!TextUtils.isEmpty(uriString)) {
            val uri = Uri.parse(uriString)
            setImage(uri)
        } else {
            image_content.setImageResource(R.drawable.noimage)
        }

        // カメラ名のセット
        mBeforeCameraName = getStringPreference(this, "PREFERENCE_KEY_DEVICE_NAME")
        // This name is provisional: the GET response overwrites both the field and
        // mBeforeCameraName.
        edit_camera_name_setting.setText(mBeforeCameraName)
        edit_camera_name_setting.apply {
            // getFilter() is combined with a 20-character limit, so pasting 25 characters keeps
            // only the first 20.
            filters = arrayOf(getFilter(), InputFilter.LengthFilter(CAMERA_NAME_MAX_LENGTH))
        }
    }

    /**
     * カメラ名未入力時のエラーを表示する
     */
    private fun showDeviceNameError() {
        // Shown when the trimmed name is empty. The button puts the last confirmed name back into
        // the field, so the blank text does not stay and is not posted later.
        AlertDialog.Builder(this)
            .setMessage(R.string.setting_error_camera_name)
            .setPositiveButton(R.string.btn_common_forward) { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
                mBeforeCameraName?.run {
                    edit_camera_name_setting.setText(mBeforeCameraName)
                }
            }
            .show()
    }

    /**
     * 端末情報取得APIを呼び出す
     */
    private fun callGetSettingApi() {
        // The progress dialog is dismissed at the start of the callback, so it closes on success
        // and on every failure path.
        val dialogFragment = CommonProgressFragment()
        dialogFragment.show(supportFragmentManager, "")

        val url = createUrl(this, R.string.api_setting_get)
        Fuel.get(url)
            .header(createHeaderWithToken(this))
            .responseJson { request, response, result ->
                dialogFragment.dismiss()
                when (result) {
                    is Result.Success -> {
                        // The response body is read as a JsonObject, and the camera name, mail
                        // address and report flag are taken from it by their API keys.
                        val info = Gson().fromJson(result.value.content, JsonObject::class.java)

                        val deviceName = info.get(API_KEY_CAMERA_NAME).asString
                        mBeforeCameraName = deviceName
                        edit_camera_name_setting.setText(deviceName)

                        val mail = info.get(API_KEY_MAIL_ADDRESS).asString
                        mMailAddress = mail
                        text_report_address.text = mMailAddress

                        switch_report.isChecked = info.get(API_KEY_REPORT_SEND_FLAG).asBoolean
                        // Listeners are attached only after a successful fetch. Because the switch
                        // listener is set after isChecked is assigned, that assignment does not
                        // post an update on the first load. The keyboard check also cannot post
                        // before mBeforeCameraName holds the server value.
                        setKeyboardListener()
                        setSwitchChangeListener()
                    }
                    is Result.Failure -> {
                        // Codes 1000 and 1001 both show the access-token error, 1002 shows the
                        // device-release error and 1003 the receipt-expired error; these four
                        // paths leave the views as they are.
                        when (Integer.parseInt(getErrorCode(result))) {
                            API_ERROR_ACCESSTOKEN_INVALID -> showAccessTokenError(this)
                            API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError(this)
                            API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError(this)
                            API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError(this)
                            else -> {
                                // For any other error the fields are cleared and the switch is
                                // disabled, so a flag whose server value is unknown cannot be
                                // toggled. The listener of an earlier successful fetch is removed
                                // first, so clearing the switch posts nothing;
                                // setSwitchChangeListener sets it and enables the switch again
                                // after a later successful fetch.
                                showErrorDialogGetSetting(response.statusCode, result)
                                mBeforeCameraName = ""
                                edit_camera_name_setting.setText(mBeforeCameraName)
                                mMailAddress = ""
                                text_report_address.text = mMailAddress
                                switch_report.setOnCheckedChangeListener(null)
                                switch_report.isChecked = false
                                switch_report.isEnabled = false
                            }
                        }
                    }
                }
            }
    }

    /**
     * 端末名更新APIを呼び出す
     */
    private fun callUpdateDeviceNameApi(deviceName: String) {
        val dialogFragment = CommonProgressFragment()
        dialogFragment.show(supportFragmentManager, "")

        val url = createUrl(this, R.string.api_device_name_register)

        // The body is a one-field JSON object with the camera name key, for example a name "Cam A"
        // becomes that key mapped to "Cam A".
        val postData = mapOf(API_KEY_CAMERA_NAME to deviceName)

        Fuel.post(url)
            .header(createHeaderWithToken(this))
            .body(Gson().toJson(postData))
            .responseJson { request, response, result ->
                dialogFragment.dismiss()
                when (result) {
                    is Result.Success -> {
                        val info = Gson().fromJson(result.value.content, JsonObject::class.java)
                        // A successful HTTP response still carries a "result" boolean, and false
                        // means the server refused the name. The field then goes back to
                        // mBeforeCameraName and the update error dialog is shown.
                        val isSuccess = info.get("result").asBoolean
                        // On success both the preference and mBeforeCameraName take the new name,
                        // so the next keyboard close with the same text counts as unchanged and
                        // sends nothing.
                        if (isSuccess) {
                            // カメラ名を保存
                            putPreferenceSrting(this, "PREFERENCE_KEY_DEVICE_NAME", deviceName)
                            // カメラ名を更新
                            mBeforeCameraName = deviceName
                        } else {
                            edit_camera_name_setting.setText(mBeforeCameraName)
                            showErrorDialogUpdate(response.statusCode, result)
                        }
                    }
                    is Result.Failure -> {
                        Log.d(logTag, result.error.toString())
                        when (Integer.parseInt(getErrorCode(result))) {
                            API_ERROR_ACCESSTOKEN_INVALID -> showAccessTokenError(this)
                            API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError(this)
                            API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError(this)
                            API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError(this)
                            else -> {
                                // The field is reverted to the last confirmed name before the
                                // dialog appears, so what the user sees matches the server.
                                edit_camera_name_setting.setText(mBeforeCameraName)
                                showErrorDialogUpdate(response.statusCode, result)
                            }
                        }
                    }
                }
            }
    }

    /**
     * DecorViewのViewTreeObserverにリスナーを設定する
     */
    private fun setKeyboardListener() {
        if (isKeyboardListenerSet) return
        // View#getViewTreeObserver() を使用して ViewTreeObserver を取得する
        val decorView = findViewById<ViewGroup>(android.R.id.content)
        // The content view's first child is used to measure the visible frame. If there is no
        // child or no observer, no listener is registered and name edits are never sent.
        val decorViewChild = decorView.getChildAt(0) ?: return
        val viewTreeObserver = decorViewChild.viewTreeObserver
        if (viewTreeObserver == null) return
        // ViewTreeObserver#addOnGlobalLayoutListener() を使用してリスナーを登録する
        isKeyboardListenerSet = true
        viewTreeObserver.addOnGlobalLayoutListener {
            // 表示領域の大きさを取得
            decorViewChild.getWindowVisibleDisplayFrame(rect)

            // キーボードの高さを取得
            val heightDiff = decorViewChild.rootView.height - rect.height()
            // 148dpを基準としているので、pxに変換する
            val marginOfError =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    DEFAULT_KEYBOARD_HEIGHT_DP.toFloat(),
                    decorViewChild.rootView.resources.displayMetrics
                )

            // 不要な再描画をされないようキーボードの開閉の判定
            val isKeyBoardClose = heightDiff <= marginOfError

            // Worked example: a root height of 2400px and a visible frame of 1500px give a diff of
            // 900. At density 2.75, 148dp is about 407px, and 900 > 407 means the keyboard is
            // open. Only open/close transitions pass this check. wasKeyBoardClose starts true, so
            // the first opening only records the state and each close triggers at most one check.
            if (isKeyBoardClose == wasKeyBoardClose) return@addOnGlobalLayoutListener

            wasKeyBoardClose = isKeyBoardClose

            if (isKeyBoardClose) {
                // The text is trimmed before comparison, so "  Cam  " matches a confirmed "Cam"
                // and makes no call. Text that is empty after trimming shows the error dialog
                // instead of a POST.
                val cameraName = edit_camera_name_setting.text.toString().trim()

                if (TextUtils.equals(cameraName, mBeforeCameraName)) {
                    // 変更がない場合はAPIを呼び出さない
                    return@addOnGlobalLayoutListener
                }

                if (TextUtils.isEmpty(cameraName)) {
                    showDeviceNameError()
                } else {
                    callUpdateDeviceNameApi(cameraName)
                }
            }
        }
    }

    /**
     * switchの変更を監視するリスナーを設定する
     */
    private fun setSwitchChangeListener() {
        // The switch is enabled here because a failed fetch leaves it disabled.
        switch_report.isEnabled = true
        switch_report.setOnCheckedChangeListener { buttonView, isChecked ->
            callUpdateSendReportApi(isChecked)
        }
    }

    /**
     * 送信先メールアドレス送信の有無をAPIに保存する
     */
    private fun callUpdateSendReportApi(isChecked: Boolean) {

        val dialogFragment = CommonProgressFragment()
        dialogFragment.show(supportFragmentManager, "")

        val url = createUrl(this, R.string.api_send_report_update)

        // The body maps the report-send flag key to the new checked state, for example true when
        // the switch is turned on.
        val postData = mapOf(API_KEY_REPORT_SEND_FLAG to isChecked)

        Fuel.post(url)
            .header(createHeaderWithToken(this))
            .body(Gson().toJson(postData))
            .responseJson { request, response, result ->
                dialogFragment.dismiss()
                when (result) {
                    is Result.Success -> {
                        Log.d(logTag, "SUCCESS")
                    }
                    is Result.Failure -> {
                        Log.d(logTag, result.error.toString())
                        when (Integer.parseInt(getErrorCode(result))) {
                            API_ERROR_ACCESSTOKEN_INVALID -> showAccessTokenError(this)
                            API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError(this)
                            API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError(this)
                            API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError(this)
                            else -> {
                                // The listener is removed before the switch is flipped back, so
                                // the rollback does not fire another POST. It is then reattached,
                                // which also re-enables the switch.
                                switch_report.setOnCheckedChangeListener(null)
                                switch_report.isChecked = !isChecked
                                setSwitchChangeListener()
                                showErrorDialogUpdate(response.statusCode, result)
                            }
                        }
                    }
                }
            }
    }

    /**
     * サムネイル設定
     * @param uri URI
     */
    private fun setImage(uri: Uri) {
        var bitmap: Bitmap? = null

        // コンテンツ種別(0:画像, 1:動画)に応じてサムネイルを取得
        when (checkContentType(uri, this)) {
            CONTENT_TYPE_IMAGE -> {
                bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
            }
            CONTENT_TYPE_VIDEO -> {
                val filePath = getPath(uri, this)
                if (!filePath.isNullOrEmpty()) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND)
                } else {
                    bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.no_movie)
                }
            }
        }

        bitmap?.run {
            // The decoded bitmap and its uri go to rotateImageIfRequired, and its result is what
            // the view shows.
            val rotatedBitmap = rotateImageIfRequired(this, this@SettingActivity, uri)

            image_content.setImageBitmap(rotatedBitmap)
        }
    }

    // The content row opens ChangeContentActivity. The address row opens ChangeAddressActivity and
    // passes the current mMailAddress as the "INTENT_KEY_ADDRESS" extra.
    override fun onClick(v: View?) {
        when (v?.id) {
            jp.co.telvezo.aicamera.mobile.R.id.setting_content_area -> {
                val intent = Intent(this, ChangeContentActivity::class.java)
                startActivity(intent)
            }
            jp.co.telvezo.aicamera.mobile.R.id.setting_address_area -> {
                val intent = Intent(this, ChangeAddressActivity::class.java)
                intent.putExtra("INTENT_KEY_ADDRESS", mMailAddress)
                startActivity(intent)
            }
        }
    }

    // The toolbar up arrow behaves the same as the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * 端末情報取得エラー処理
     */
    private fun showErrorDialogGetSetting(statusCode: Int, result: Result<Json, FuelError>) {

        // A status code of -1 picks the network-error text. Any other status puts the error code
        // string into the generic API error message.
        val message: String = when (statusCode) {
            FUEL_NETWORK_ERROR_STATUS_CODE -> {// ネットワークエラー
                getString(R.string.setting_err_network)
            }
            else -> {
                getString(R.string.setting_err_api, getErrorCode(result))
            }
        }

        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.btn_common_forward) { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
            }
            .show()

    }

    /**
     * 端末情報更新エラー処理
     */
    private fun showErrorDialogUpdate(statusCode: Int, result: Result<Json, FuelError>) {
        val message: String

        when (statusCode) {
            FUEL_NETWORK_ERROR_STATUS_CODE -> {// ネットワークエラー
                message = getString(R.string.set_cameraname_err_network)
            }
            else -> {
                val errorCode = getErrorCode(result)
                // Code 1300 maps to the duplicate-name text and 1301 to the format text. Any other
                // code goes into the generic change-failed message, which is shared by the name
                // update and the report flag update.
                message = when (Integer.parseInt(errorCode)) {
                    API_ERROR_CAMERA_NAME_DUPLICATE -> {
                        getString(R.string.set_cameraname_err_duplicate)
                    }
                    API_ERROR_CAMERA_NAME_FORMAT -> {
                        getString(R.string.set_cameraname_err_format)
                    }
                    else -> {
                        getString(R.string.setting_err_change, errorCode)
                    }
                }
            }
        }

        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.btn_common_forward) { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
            }
            .show()
    }

}
