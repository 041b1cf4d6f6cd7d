/*
 * Lets the user enter a new mail address and posts it to the address-update API. The field is
 * prefilled from the launching intent's INTENT_KEY_ADDRESS extra. The send button is enabled only
 * while the field is non-empty, and a click sends only text that matches MATCHER_EMAIL. A progress
 * fragment is shown while the request runs. A success body whose "result" is true opens
 * AuthTokenActivity with the typed address, while every other outcome goes either to the shared
 * token, device or receipt error helpers or to showErrorDialog.
 */
package jp.co.telvezo.aicfm.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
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
import jp.co.telvezo.aicfm.util.API_ERROR_MAIL_DUPLICATE
import jp.co.telvezo.aicfm.util.FUEL_NETWORK_ERROR_STATUS_CODE
import jp.co.telvezo.aicfm.util.MATCHER_EMAIL
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.showAccessTokenError
import jp.co.telvezo.aicfm.util.showDeviceReleaseError
import jp.co.telvezo.aicfm.util.showReceiptExpiredError
import kotlinx.android.synthetic.main.activity_change_address.*

/**
 * メルアド変更画面
 */
class ChangeAddressActivity : AppCompatActivity() {

    // The same key is used twice: init reads the incoming address with it, and showSetToken writes
    // the address under it for AuthTokenActivity.
    companion object {
        /** intentに設定するキー情報：メールアドレス */
        const val INTENT_KEY_ADDRESS = "INTENT_KEY_ADDRESS"
    }

    /**
     * onCreate
     *
     * @param savedInstanceState Bundle?
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_address)

        setSupportActionBar(toolbar)
        // The title is cleared so the toolbar shows only the up arrow, which onSupportNavigateUp
        // turns into a back press.
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // init touches the synthetic views, so it must run after setContentView has inflated the
        // layout.
        this.init()
    }

    /**
     * 画面初期化
     */
    private fun init() {
        // 前画面から値を受け取る
        // If the caller sent no extra, this is null and the field simply starts empty.
        val mailaddr = intent.getStringExtra(INTENT_KEY_ADDRESS)

        // 値を設定する
        edit_mail.setText(mailaddr)

        // 各種イベント
        this.setClickEvent()
        // The watcher is added after setText, so the prefilled address does not fire it and the
        // button's first enabled state comes from the layout.
        this.setEditTextEvent()
    }

    /**
     * 各種クリック処理
     */
    private fun setClickEvent() {
        // 再設定メール送信：処理
        btn_send_mail.setOnClickListener {

            // 入力チェック
            if (MATCHER_EMAIL.matches(edit_mail.text.toString())) {
                // Only text matching the pattern reaches the network, and a mismatch shows the
                // format dialog without touching the progress fragment.
                callVerifyEmail()
            } else {
                val dialog = AlertDialog.Builder(this)
                dialog.setMessage(R.string.set_address_err_format)
                dialog.setPositiveButton(R.string.btn_common_forward) { d, _ -> d.dismiss() }
                dialog.show()
            }
        }
    }

    /**
     * 各種テキストフィールド系のイベント設定
     */
    private fun setEditTextEvent() {
        // メールアドレスが入力されていれば、送信ボタン有効化
        edit_mail.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s : Editable?){
                // Any non-empty text enables sending, even a single character, because the format
                // is checked only on click.
                btn_send_mail.isEnabled = s?.length!! > 0
            }
        })
    }

    /**
     * メール送信
     */
    private fun callVerifyEmail() {
        val progressFragment = CommonProgressFragment()
        // The fragment is dismissed first thing in the response callback, so it closes on success
        // and on failure alike.
        progressFragment.show(this.supportFragmentManager, "")

        val url = this.createUrl(R.string.api_mail_address_update)
        Fuel.post(url)
                .header(this.createHeaderWithToken())
                .body(createRequestBody())
                .responseJson { _, response, result ->
                    progressFragment.dismiss()

                    when (result) {
                        is Result.Success -> {
                            // A Success result only means the HTTP call succeeded; the body is
                            // parsed again with Gson, and its "result" boolean decides the
                            // outcome.
                            val obj = Gson().fromJson(result.value.content, JsonObject::class.java)
                            val isResult = obj.get("result").asBoolean

                            if (isResult) {
                                this.showSetToken()
                            } else {
                                // An API refusal that still returned a success status is shown
                                // with the server's status code and error code.
                                this.showErrorDialog(response.statusCode, result)
                            }
                        }

                        is Result.Failure -> {
                            // Codes 1000 and 1001 mean token errors, 1002 means device release and
                            // 1003 means receipt expiry; each has its own helper, and any other
                            // code falls back to the generic dialog.
                            Log.d(logTag, result.error.toString())

                            // エラーコードに応じたエラー表示
                            when (getErrorCode(result).toInt()) {
                                API_ERROR_ACCESSTOKEN_INVALID,
                                API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError(this)

                                API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError(this)

                                API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError(this)

                                else -> this.showErrorDialog(response.statusCode, result)
                            }
                        }
                    }
                }
    }

    /**
     * 認証トークン入力画面へ遷移
     */
    private fun showSetToken() {
        val intent = Intent(this, AuthTokenActivity::class.java)
        // The current field text is forwarded, so the next screen gets what was actually sent
        // rather than the original extra.
        intent.putExtra(INTENT_KEY_ADDRESS, edit_mail.text.toString())
        startActivity(intent)
    }

    /**
     * アクションバーのバックボタン がタップされた時の動作
     *
     * @return Boolean
     */
    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts as the back button, returning to whichever screen opened this one.
        onBackPressed()
        return true
    }

    /**
     * リクエストBody作成
     *
     * @return String リクエストBody
     */
    private fun createRequestBody(): String {

        val map = mapOf("mailAddress" to edit_mail.text.toString())

        return Gson().toJson(map)
    }

    /**
     * エラー結果
     *
     * @param statusCode ResponseのstatusCode
     * @param result Result<Json, FuelError>
     */
    private fun showErrorDialog(statusCode: Int, result: Result<Json, FuelError>) {

        // A status of -1 means no HTTP response arrived, so the network message is shown instead
        // of an API code.
        val message = if (statusCode == FUEL_NETWORK_ERROR_STATUS_CODE) {
            // ネットワーク不安定系のエラー
            this.getString(R.string.set_address_err_network)
        } else {
            // APIのエラー記述に紐づくエラー
            val code = getErrorCode(result)
            // Code 1200 gets the duplicate-address text; any other code, such as 1500, is inserted
            // into the generic API message.
            if (code.toInt() == API_ERROR_MAIL_DUPLICATE) {
                // ユーザーが重複
                this.getString(R.string.set_address_err_duplicate)
            } else {
                // その他のAPI系エラー
                this.getString(R.string.set_address_err_api, code)
            }
        }

        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(message)
        dialog.setPositiveButton(R.string.btn_common_forward) { d, _ -> d.dismiss() }
        dialog.show()
    }
}
