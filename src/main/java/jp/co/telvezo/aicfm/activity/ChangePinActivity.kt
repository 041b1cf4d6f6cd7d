/*
 * Fetches a short-lived PIN code from the server, shows it, and counts down until it expires. On
 * creation and on each button press, callGetPinCodeApi disables the button, shows a progress
 * dialog and sends a GET request with the token header. On success it displays the PIN, rewrites
 * the description with the validity in minutes and starts a CountDownTimer; on failure it
 * re-enables the button and maps the server error code to a dialog. mTimer is shared by the timer
 * start, onFinish and onDestroy.
 */
package jp.co.telvezo.aicfm.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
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
import jp.co.telvezo.aicfm.util.FUEL_NETWORK_ERROR_STATUS_CODE
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.getLogTag
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.showAccessTokenError
import jp.co.telvezo.aicfm.util.showDeviceReleaseError
import jp.co.telvezo.aicfm.util.showReceiptExpiredError
import kotlinx.android.synthetic.main.activity_change_pin.*

class ChangePinActivity  : AppCompatActivity() {

    // Holds the running countdown so onDestroy can cancel it; onFinish sets it back to null when
    // the countdown ends normally.
    var mTimer : CountDownTimer? = null

    /**
     * Activity作成時の処理
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // レイアウトのセット
        setContentView(R.layout.activity_change_pin)
        setSupportActionBar(toolbar)

        // Activityのトップバーの作成
        // ToolBarのタイトルをセット
        supportActionBar?.title = ""
        // ToolBarに「←」をセット
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // 「PINコードの取得」ボタンの処理
        btn_get_pin.setOnClickListener {
            callGetPinCodeApi()
        }

        // 「こちらのURL」テキストの処理
        text_mailer_link.setOnClickListener {
            showMailer()
        }

        // init runs after the listeners are attached and requests a PIN straight away, so the
        // first PIN is fetched without a tap.
        init()
    }

    /**
     * Activity破棄時に呼ばれる
     */
    override fun onDestroy() {
        super.onDestroy()

        // カウントダウンタイマーが動いていたら終了する
        mTimer?.cancel()
    }

    /**
     * 各種初期化
     */
    private fun init() {

        // 説明文の設定
        val description = Html.fromHtml(getString(R.string.set_pin_description, getString(R.string.api_base),"--"))
        // Until a PIN arrives, the validity slot in the description shows "--"; setDescriptionText
        // later fills in the minutes.
        text_pin_description.text = description

        // 「こちらのURL」テキストの設定
        val link = Html.fromHtml(getString(R.string.set_pin_mailer_link))
        text_mailer_link.text = link

        // PINコード取得処理
        callGetPinCodeApi()
    }

    /**
     * PINコード取得処理
     */
    private fun callGetPinCodeApi() {

        // ボタンを無効にして2重押し防止
        btn_get_pin.isEnabled = false

        // ローディング表示
        val loadingDialog = CommonProgressFragment()
        // The response callback dismisses this dialog as its first step, for both success and
        // failure.
        loadingDialog.show(supportFragmentManager, "")

        //API呼び出しURL
        val url = createUrl(this, R.string.api_pin_get)

        //リクエスト送信
        Fuel.get(url).header(createHeaderWithToken(this)).responseJson { _, response, result ->

            // ローディング非表示
            loadingDialog.dismiss()
            // Left while the request ran: no countdown or dialog for a destroyed screen.
            if (isDestroyed) return@responseJson

            // On success the button stays disabled; only the timer's onFinish re-enables it, so a
            // new PIN cannot be requested while the current one is still counting down.
            when(result) {

                is Result.Success -> {
                    // レスポンス取得
                    val resultJson = Gson().fromJson(result.value.content, JsonObject::class.java)

                    // pinコード取得、表示
                    val pinCode = resultJson["pinCode"].asString
                    // The body must hold "pinCode" and "expiredAt"; expiredAt is used as a
                    // remaining duration in milliseconds, both for the description and as the
                    // timer length.
                    text_pin.text = pinCode

                    // 有効期限取得
                    val expiredMilliSecond = resultJson["expiredAt"].asLong

                    // 説明文の更新
                    setDescriptionText(expiredMilliSecond)

                    // カウントダウンタイマー開始
                    startCountDownTimer(expiredMilliSecond)
                }
                is Result.Failure -> {

                    // ボタンを再度押せるようにする
                    btn_get_pin.isEnabled = true

                    // ログを記録
                    Log.d(getLogTag(), result.error.toString())

                    // エラーコード取得
                    val errorCode: String = result.getErrorCode()

                    // Codes 1000 and 1001 lead to the access token dialog, 1002 to the device
                    // release dialog and 1003 to the receipt expiry dialog; any other code falls
                    // through to the generic dialog, which also uses the HTTP status.
                    when(errorCode.toInt()) {

                        // トークンの有効期限切れ
                        API_ERROR_ACCESSTOKEN_INVALID, API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError(this)

                        // 解約済
                        API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError(this)

                        // 領収書有効期限切れ
                        API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError(this)

                        else -> showGetPinError(response.statusCode, result)
                    }
                }
            }
        }
    }

    /**
     * カウントダウンタイマー制御
     * @param expiredTime : カウントダウンする時間、単位はms
     */
    private fun startCountDownTimer(expiredTime : Long) {

        /**
         * millisInFuture : 残り時間(ms)
         * countDownInterval : onTickが呼ばれる間隔(ms)
         */
        mTimer = object : CountDownTimer(expiredTime, 500) {
            // Runs every 500 ms. For example, 125400 ms left gives due 125, so minute 2 and second
            // 5, shown as "02:05".
            override fun onTick(millisUntilFinished: Long) {

                // 残り秒数を計算
                var due = millisUntilFinished / 1000

                // 分と各分と秒に分解
                val minute = due / 60
                due %= 60
                val second = due

                // 表示用に成型
                val strTime = String.format("%1$02d:%2$02d", minute, second)

                // 表示
                text_timer.text = strTime
            }

            // At zero the PIN display is cleared and the button re-enabled, which is the only way
            // a new PIN can be requested after a success.
            override fun onFinish() {

                // tickの値が0になったらPINコードを無効化が表示
                text_timer.text = "--:--"
                text_pin.text = "------"

                // ボタンを再度押せるようにする
                btn_get_pin.isEnabled = true

                // タイマーを消す
                mTimer = null
            }
        }

        // カウントダウンタイマースタート
        mTimer?.start()
    }

    /**
     * メーラー表示
     */
    private fun showMailer() {

        // メール受信アドレス設定
        val address = arrayOfNulls<String>(1)
        for (i in address.indices) {
            // The single slot gets the address stored under this preference key, because
            // EXTRA_EMAIL takes an array of recipients.
            address[i] = getStringPreference(this, "PREFERENCE_KEY_REGISTER_ADDRESS")
        }

        val url = getString(R.string.api_base)

        // メール作成
        val intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps.
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, address)
        // The mail body carries the same api_base string that the description shows.
        intent.putExtra(Intent.EXTRA_TEXT, url)

        // メーラーを起動
        startActivity(intent)
    }

    /**
     * トップバーの「←」ボタンの処理
     *
     * @return true
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        // Returning true tells the framework the up navigation was handled.
        return true
    }

    /**
     * エラーダイアログ表示
     * @param statusCode : HTTPステータス
     * @param result : エラーの格納されたResult型のオブジェクト
     */
    private fun showGetPinError(statusCode : Int, result : Result<Json, FuelError>) {

        // エラー文生成
        val errorMsg = if (statusCode != FUEL_NETWORK_ERROR_STATUS_CODE) {
            // APIエラー
            getString(R.string.set_pin_err_api, result.getErrorCode())
        } else {
            // 通信エラー
            getString(R.string.set_pin_err_network)
        }

        // The message above depends on the status code: -1 is treated as no response and gives the
        // network-error text, while any other status gives the API-error text with the server
        // error code.
        AlertDialog.Builder(this)
            .setMessage(errorMsg)
            .setPositiveButton(R.string.btn_common_forward) { dialog, _ ->
                dialog.dismiss()
            }.show()
    }

    /**
     * 説明文の有効期限表示を更新
     * @param expiredMilliSecond : 有効期限までの時間、単位はms
     */
    private fun setDescriptionText(expiredMilliSecond : Long) {

        // 単位ms→minに変換
        val timeMin = expiredMilliSecond/1000/60
        // For example, 300000 ms becomes 300 s and then 5 min; integer division truncates, so
        // 90000 ms shows as 1.
        val description = Html.fromHtml(getString(R.string.set_pin_description, getString(R.string.api_base), timeMin.toString()))
        text_pin_description.text = description
    }
}
