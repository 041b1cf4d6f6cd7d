/*
 * Drives the tutorial step that shows a one-time PIN. When the view is created, it requests a PIN
 * from the server, shows it with a countdown, and lets the user request a new one after it
 * expires. Each call goes through Fuel with a token header and shows a progress dialog. Failures
 * with codes 1000 to 1003 are passed to the host TutorialBaseActivity, and any other failure shows
 * an alert chosen by the HTTP status. The field mTimer holds the running countdown: it is created
 * on a successful fetch, cleared when it finishes and cancelled when the view is destroyed. The
 * forward button finishes the tutorial with a POST and opens TopActivity when the result flag is
 * true.
 */
package jp.co.telvezo.aicfm.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import jp.co.telvezo.aicfm.activity.TopActivity
import jp.co.telvezo.aicfm.activity.TutorialBaseActivity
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

class SetPinFragment : Fragment() {
    /**
     * Holds the countdown started after a successful PIN fetch. It is null before the first fetch
     * and after onFinish, and onDestroyView cancels it.
     */
    var mTimer: CountDownTimer? = null

    /** The validity in minutes from the last fetched PIN, "--" before one arrives. */
    private var mExpiredMinute = "--"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_set_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 下部ナビボタンのクリックイベント
        val btnForward: Button? = activity?.findViewById(R.id.btn_forward)
        // The forward button belongs to the host activity's layout, so it is looked up through
        // activity and may be absent. The listener is set again each time this view is created.
        btnForward?.setOnClickListener{
            // チュートリアル完了ボタン押下時の API コール
            callFinishTutorialApi()
        }

        // PIN 取得
        callGetPinCodeApi()

        // PIN 再取得ボタン押下処理
        val btnGetPin: Button = requireView().findViewById(R.id.btn_get_pin)
        // The retry reuses the same call, which disables this button itself, so repeated taps
        // cannot start overlapping requests.
        btnGetPin.setOnClickListener{
            callGetPinCodeApi()
        }

        // メールフォーム
        val textMailerLink: TextView = requireView().findViewById(R.id.text_mailer_link)
        textMailerLink.setOnClickListener {
            showMailer()
        }
    }

    override fun onResume() {
        super.onResume()

        // run makes the activity the receiver, so findViewById and getString here resolve against
        // the host activity rather than this fragment.
        activity?.run {
            // 戻るボタン表示
            val btnBack: Button? = findViewById(jp.co.telvezo.aicamera.mobile.R.id.btn_back)
            btnBack?.visibility = View.VISIBLE

            // 次に進むボタン活性化
            val btnForward: Button? = findViewById(R.id.btn_forward)
            btnForward?.isEnabled = true
            btnForward?.text = getString(R.string.btn_common_finish)

            // Toolbar タイトル変更
            val toolbarTitle: TextView? = findViewById(R.id.toolbar_title)
            toolbarTitle?.text = getString(R.string.set_pin_title)

            // 現在のステップ数設定
            (activity as TutorialBaseActivity).setStepsSelected(jp.co.telvezo.aicamera.mobile.R.id.step_fifth)

            // Toolbar の戻るボタン変更
            (activity as TutorialBaseActivity).setToolbarBackButton(true)

            // 説明文設定
            val textDescription = Html.fromHtml(
                    getString(R.string.set_pin_description,
                            getString(R.string.api_base), mExpiredMinute))
            val textDescriptionView:TextView = findViewById(R.id.text_pin_description)
            textDescriptionView.text = textDescription

            // メールフォーム説明文
            val mailerDescription = Html.fromHtml(getString(R.string.set_pin_mailer_link))
            val textMailerLinkView:TextView = findViewById(R.id.text_mailer_link)
            textMailerLinkView.text = mailerDescription
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops further onTick and onFinish calls, which use requireView() and would
        // throw once the view is gone.
        mTimer?.cancel()
    }

    /**
     ** PIN 取得 API コール
     */
    private fun callGetPinCodeApi(){

        // ボタン非活性化
        val btnGetPin: Button = requireView().findViewById(R.id.btn_get_pin)
        // The button stays disabled until the request fails or the countdown finishes, so a new
        // PIN cannot be requested while one is still counting down.
        btnGetPin.isEnabled = false

        // ローディング表示
        val dialog = CommonProgressFragment()
        dialog.show(fragmentManager, "")

        val url = createUrl(activity, R.string.api_pin_get)
        // API コール
        Fuel.get(url)
                .header(createHeaderWithToken(activity))
                .responseJson { _, response, result ->
                    // ローディング非表示
                    dialog.dismiss()
                    // The step was left (back, or the activity recreated) while the request ran:
                    // its view is gone, so the answer is dropped.
                    if (view == null) return@responseJson

                    // A failure re-enables the button so the user can retry. A success leaves it
                    // disabled and relies on the timer's onFinish to enable it again.
                    when (result) {
                        is Result.Failure -> {
                            // ボタン活性化
                            val btnGetPin: Button = requireView().findViewById(R.id.btn_get_pin)
                            btnGetPin.isEnabled = true
                            Log.d(getLogTag(), result.error.toString())
                            // Codes 1000 to 1003 go to the host activity's splash handlers, and
                            // 1000 and 1001 share one handler. Any other code falls through to an
                            // error dialog in this fragment.
                            when (getErrorCode(result).toInt()) {
                                API_ERROR_ACCESSTOKEN_INVALID,
                                API_ERROR_ACCESSTOKEN_EXPIRED ->
                                    (activity as TutorialBaseActivity).callShowSplashAccessTokenError()
                                API_ERROR_DEVICE_REMOVEALED ->
                                    (activity as TutorialBaseActivity).callShowSplashDeviceReleaseError()
                                API_ERROR_AUTH_RECEIPT_EXPIRED ->
                                    (activity as TutorialBaseActivity).callShowSplashReceiptExpiredError()
                                else -> showGetPinError(response.statusCode, result)
                            }
                        }
                        is Result.Success -> {
                            // Both pinCode and expiredAt must be present: Gson's get returns null
                            // for a missing key, and the as* accessors then fail.
                            val json = Gson().fromJson(result.value.content, JsonObject::class.java)

                            // ワンタイム PIN コード
                            val pinCode = json.get("pinCode").asString
                            // PIN の有効期限（ミリ秒）
                            val expiredTime = json.get("expiredAt").asLong
                            // PIN 表示、有効期限テキスト設定
                            val textPinCodeView: TextView = requireView().findViewById(R.id.text_pin)
                            textPinCodeView.text = pinCode
                            // expiredAt is used as a duration in milliseconds, not as a timestamp.
                            // The same value feeds the description and the timer length, so 300000
                            // shows 5 minutes and starts the countdown at 05:00.
                            setDescriptionText(expiredTime)
                            // タイマースタート
                            startCountDownTimer(expiredTime)
                        }
                    }
                }
    }

    /**
     * カウントタイマースタート
     */
    private fun startCountDownTimer(expiredTime: Long){

        // カウントダウンタイマー
        mTimer = object : CountDownTimer(expiredTime, 500){
            // Ticks arrive every 500 ms, and both parts are truncated. For example, 125400 ms
            // gives 2 minutes and 5 seconds, shown zero-padded as 02:05.
            override fun onTick(millisUntilFinished: Long) {
                // 残り時間
                val minutes: Long = millisUntilFinished / 1000 / 60
                val seconds: Long = (millisUntilFinished / 1000) % 60
                val textTimerView:TextView = requireView().findViewById(R.id.text_timer)
                textTimerView.text = String.format(
                        "%1\$02d:%2\$02d",
                        minutes,
                        seconds
                )
            }
            // On expiry the PIN and timer are blanked with dashes and the fetch button is enabled
            // again; after a success, this is the only place that does so. Clearing mTimer marks
            // that no countdown is running.
            override fun onFinish() {
                val textTimerView:TextView = requireView().findViewById(R.id.text_timer)
                textTimerView.text = "--:--"
                val textPinCodeView:TextView = requireView().findViewById(R.id.text_pin)
                textPinCodeView.text = "------"

                val btnGetPin: Button = requireView().findViewById(R.id.btn_get_pin)
                btnGetPin.isEnabled = true
                mTimer = null
            }
        }.start()
    }

    /**
     ** チュートリアル完了 API コール
     */
    private fun callFinishTutorialApi(){
        // ローディング表示
        val dialog = CommonProgressFragment()
        // Unlike the PIN fetch, no button is disabled here, so each tap of the forward button
        // sends another POST.
        dialog.show(fragmentManager, "")

        val url = createUrl(activity, R.string.api_finish_tutorial)
        // API コール
        Fuel.post(url)
                .header(createHeaderWithToken(activity))
                .responseJson { _, response, result ->
                    // ローディング非表示
                    dialog.dismiss()
                    // Detached from the activity while the request ran: nothing is left to show
                    // the answer on.
                    if (activity == null) return@responseJson

                    when (result) {
                        is Result.Failure -> {
                            Log.d(getLogTag(), result.error.toString())
                            // The routing of error codes is the same as in callGetPinCodeApi.
                            when (getErrorCode(result).toInt()) {
                                API_ERROR_ACCESSTOKEN_INVALID,
                                API_ERROR_ACCESSTOKEN_EXPIRED ->
                                    (activity as TutorialBaseActivity).callShowSplashAccessTokenError()
                                API_ERROR_DEVICE_REMOVEALED ->
                                    (activity as TutorialBaseActivity).callShowSplashDeviceReleaseError()
                                API_ERROR_AUTH_RECEIPT_EXPIRED ->
                                    (activity as TutorialBaseActivity).callShowSplashReceiptExpiredError()
                                else -> showFinishTutorialError(response.statusCode, result)
                            }
                        }
                        is Result.Success -> {
                            val json = Gson().fromJson(result.value.content, JsonObject::class.java)
                            // A successful response can still report failure through a false
                            // result flag. That case reuses the error dialog with the response's
                            // status code, which is not -1, so it takes the API-error message.
                            if (json.get("result").asBoolean) {
                                // success
                                showTop()
                            } else {
                                // failure
                                showFinishTutorialError(response.statusCode, result)
                            }
                        }
                    }
                }
    }
    /**
     ** TopActivity へ遷移
     */
    private fun showTop() {
        activity?.run {
            // finish removes the tutorial activity, so pressing back from TopActivity does not
            // return to it.
            startActivity(Intent(this, TopActivity::class.java))
            this.finish()
        }
    }

    /**
     ** メールフォームに遷移
     */
    private fun showMailer(){
        if (activity != null) {
            // ACTION_SENDTO with a bare mailto: URI targets mail apps. The recipient is the
            // address stored under PREFERENCE_KEY_REGISTER_ADDRESS, and the body is the api_base
            // string.
            val intent = Intent(Intent.ACTION_SENDTO)
            val address = getStringPreference(activity!!, "PREFERENCE_KEY_REGISTER_ADDRESS")
            val address_list = arrayOf(address)
            val address_text = getString(R.string.api_base)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, address_list)
            intent.putExtra(Intent.EXTRA_TEXT, address_text)
            startActivity(intent)
        }
    }


    /**
     * チュートリアル完了 API エラー表示
     * statusCode: ステータスコード
     */
    private fun showFinishTutorialError(statusCode: Int, result: Result<Json, FuelError>) {
        // A status code of -1 is treated as no HTTP response and reported as a network error. Any
        // other status shows the API error message with the code from getErrorCode.
        val msg = if (statusCode != FUEL_NETWORK_ERROR_STATUS_CODE) {
            // API エラー
            getString(R.string.set_pin_err_tutorial_api, getErrorCode(result))
        } else {
            // ネットワークエラー
            getString(R.string.set_pin_err_tutorial_network)
        }
        showDialog(msg)
    }

    /**
     * PIN 取得エラー表示
     * statusCode: ステータスコード
     */
    private fun showGetPinError(statusCode: Int, result: Result<Json, FuelError>) {
        // This is the same split as showFinishTutorialError, using the PIN-fetch message strings.
        val msg = if (statusCode != FUEL_NETWORK_ERROR_STATUS_CODE) {
            // API エラー
            getString(R.string.set_pin_err_api, getErrorCode(result))
        } else {
            // ネットワークエラー
            getString(R.string.set_pin_err_network)
        }
        showDialog(msg)
    }

    /**
     ** エラーダイアログ表示
     */
    private fun showDialog(msg: String) {
        // The alert has a single button that only dismisses it; nothing is retried from here.
        AlertDialog.Builder(activity!!)
                .setMessage(msg)
                .setPositiveButton(R.string.btn_common_forward) { di, _ ->
                    di.dismiss()
                }
                .show()
    }

    /**
     ** 説明テキスト文変更
     */
    private fun setDescriptionText(expiredTime: Long){
        // Integer division truncates, so 299999 ms reads as 4 minutes and anything under 60000 ms
        // reads as 0.
        val expiredMinute = (((expiredTime/1000)/60)).toString()
        mExpiredMinute = expiredMinute
        val expiredText = getString(
                R.string.set_pin_description,
                getString(R.string.api_base),
                expiredMinute
        )
        val description = Html.fromHtml(expiredText)
        val textDescriptionView:TextView = requireView().findViewById(R.id.text_pin_description)
        textDescriptionView.text = description
    }
}
