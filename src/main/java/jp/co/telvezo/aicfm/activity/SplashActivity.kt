/*
 * Runs the launch sequence that decides which screen comes next. First comes an app-update check,
 * then a READ_PHONE_STATE permission gate, then a runnable posted with a one-second delay that
 * branches on whether an access token is stored. Without a token, the purchase reported by the
 * application's BillingLifecycle goes to server validation, which stores a new token. With a
 * token, the server re-checks the contract. Both paths then run a tutorial check and a
 * terms-of-use check through chained Fuel callbacks, and each ends by opening the tutorial, terms
 * or top screen and finishing this activity.
 */
package jp.co.telvezo.aicfm.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject
import jp.co.telvezo.aicfm.AICMApplication
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.billing.BillingLifecycle
import jp.co.telvezo.aicfm.util.CheckAppUpdate
import jp.co.telvezo.aicfm.util.clearPreferencese
import jp.co.telvezo.aicfm.util.createHeader
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.getDeviceId
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.getLogTag
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.pullPreference
import jp.co.telvezo.aicfm.util.putPreferenceSrting
import jp.co.telvezo.aicfm.util.showSetting

/**
 * Passed to CheckAppUpdate as its Callback in onCreate, so nothing else in the launch starts until
 * checkUpdateCallback runs.
 */
class SplashActivity : AppCompatActivity(), CheckAppUpdate.Callback {

    /**
     * The runnable fills this from preferences, and it is read only there, to choose between the
     * purchase path and the stored-token path.
     */
    var mAccessToken: String? = null
    /**
     * Assigned only on the no-token path of the runnable; reading it before then would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingLifecycle: BillingLifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // This activity is passed both as the context and as the callback, and onCreate does
        // nothing more, so the rest of the launch waits on checkUpdateCallback.
        CheckAppUpdate(this@SplashActivity, this).callVersionCheckFromStore()
    }

    /**
     * Without the permission, it is requested and onRequestPermissionsResult posts the runnable
     * later; with it, the runnable is posted here straight away after a one-second delay.
     */
    override fun checkUpdateCallback() {
        if (ContextCompat.checkSelfPermission(
                this@SplashActivity,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPhoneStatePermission()
        } else {
            Handler().postDelayed(runnable, 1000)
        }
    }

    /**
     * The runnable registers this with BillingLifecycle. An empty or null receipt means there is
     * no contract; a present receipt is sent for validation together with its signature.
     */
    private val mUpdatePurchase = object : BillingLifecycle.GetPurchaseInfoCallback {
        override fun getPurchaseInfo(receiptData: String?, signature: String?) {
            if (receiptData == null || receiptData.isEmpty()) {
                // 購入データがない場合は未契約のため、利用規約に同意する画面へ
                showTermsOfUseAgree()
            } else {
                // When signature is null the inner let yields null, so the elvis branch throws
                // NullPointerException instead of validating a receipt without its signature.
                receiptData.let { data ->
                    signature?.let { signature ->
                        callReceiptCheckApi(data, signature)
                    }
                } ?: run {
                    throw NullPointerException()
                }
            }
        }
    }

    /**
     * Posted from checkUpdateCallback or from onRequestPermissionsResult; it reads the stored
     * access token and picks the path from it.
     */
    private val runnable = Runnable {
        mAccessToken = getStringPreference(this, "PREFERENCE_KEY_ACCESS_TOKEN")

        if (TextUtils.isEmpty(mAccessToken)) {
            billingLifecycle = (application as AICMApplication).billingLifecycle
            billingLifecycle.getPurchaseInfoCallback = mUpdatePurchase
            // The callback is set before the observer is added, so it is in place by the time
            // BillingLifecycle starts receiving this activity's lifecycle events.
            lifecycle.addObserver(billingLifecycle)
        } else {
            callCheckReceiptValidApi()
        }
    }

    /**
     * Sends the purchase data, its signature and the device id with the plain header, since no
     * token exists yet; a successful validation is what creates the stored access token.
     */
    private fun callReceiptCheckApi(receiptData: String, signature: String) {
        val url: String = createUrl(this, R.string.api_receipt_validation)

        val body: Map<String, String> = mapOf(
            "purchaseData" to receiptData,
            "dataSignature" to signature,
            "deviceId" to jp.co.telvezo.aicfm.util.getDeviceId()
        )

        val reqBody = Gson().toJson(body)
        Fuel.post(url)
            .header(createHeader())
            .body(reqBody)
            .responseJson { request, response, result ->
                if (result is Result.Success) {
                    // responseJson has already parsed the body, but its content string is parsed
                    // again into a Gson JsonObject so fields can be read with Gson accessors.
                    val json =
                        Gson().fromJson(result.value.content, JsonObject::class.java) as JsonObject
                    // A paymentState of 0 stores nothing and goes to the terms screen, which in
                    // its default mode clears preferences.
                    if (json.get("paymentState").asInt == 0) {
                        // 契機前(未契約時の認証済みデータの場合)
                        showTermsOfUseAgree()
                        return@responseJson
                    }
                    // The token is saved before callCheckTutorial runs, because that request and
                    // the ones after it are sent with createHeaderWithToken rather than
                    // createHeader.
                    putPreferenceSrting(
                        this,
                        "PREFERENCE_KEY_ACCESS_TOKEN",
                        json.get("accessToken").asString
                    )
                    // mailAddress may come back as JSON null, so the registered address is written
                    // only when the server returns a value.
                    if (!json.get("mailAddress").isJsonNull) {
                        putPreferenceSrting(
                            this,
                            "PREFERENCE_KEY_REGISTER_ADDRESS",
                            json.get("mailAddress").asString
                        )
                    }
                    // チュートリアルチェック
                    callCheckTutorial()
                } else if (result is Result.Failure) {
                    Log.d(getLogTag(), "callReceiptCheckApi　Fail")
                    // Error codes rather than the HTTP status pick the branch; unlike
                    // callCheckReceiptValidApi, this path also sends 1602 to the terms screen and
                    // 1302 to the device-limit dialog.
                    when (result.getErrorCode().toInt()) {
                        1601, 1602 -> {
                            showTermsOfUseAgree()
                        }
                        1302 -> {
                            // 同時利用数が上限
                            showDeviceLimitDialog()
                        }
                        1000, 1001, 1002, 1003 -> {
                            // 認証のリトライ処理
                            restartSplash()
                        }
                        else -> {
                            showErrorDialog(response.statusCode, result)
                        }
                    }
                }
            }
    }


    /**
     * Used when a token is already stored: a GET with the token header re-checks the contract, and
     * a paid state goes straight to the tutorial check without writing any preference.
     */
    private fun callCheckReceiptValidApi() {

        val url: String = createUrl(this, R.string.api_receipt_check)
        Fuel.get(url)
            .header(createHeaderWithToken(this))
            .responseJson { request, response, result ->
                if (result is Result.Success) {
                    val json =
                        Gson().fromJson(result.value.content, JsonObject::class.java) as JsonObject
                    if (json.get("paymentState").asInt == 0) {
                        // 契機前(未契約時の認証済みデータの場合)
                        showTermsOfUseAgree()
                        return@responseJson
                    }
                    callCheckTutorial()
                } else if (result is Result.Failure) {
                    Log.d(getLogTag(), result.error.toString() + "**StatusCode=" + response.statusCode)
                    // Only 1601 and the 1000 to 1003 retry range are special here; 1302 falls
                    // through to showErrorDialog.
                    when (result.getErrorCode().toInt()) {
                        1601 -> {
                            showTermsOfUseAgree()
                        }
                        1000, 1001, 1002, 1003 -> {
                            // 認証のリトライ処理
                            restartSplash()
                        }
                        else -> {
                            showErrorDialog(response.statusCode, result)
                        }
                    }
                }
            }
    }

    /**
     * Shared step of both paths. A result of true moves on to the terms check, and the
     * unread-tutorial code 1400 opens the tutorial whether it arrives in a success body or as a
     * failure.
     */
    private fun callCheckTutorial() {

        val url: String = createUrl(this, R.string.api_check_tutorial)
        Fuel.get(url)
            .header(createHeaderWithToken(this))
            .responseJson { request, response, result ->
                if (result is Result.Success) {
                    val json =
                        Gson().fromJson(result.value.content, JsonObject::class.java) as JsonObject
                    if (json.get("result").asBoolean) {
                        // チュートリアルの既読の場合
                        callCheckTermsOfUse()
                    } else {
                        if (json.get("errorCode").asInt == 1400) {
                            // チュートリアル未読の場合
                            val intent = Intent(this, TutorialBaseActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showErrorDialog(response.statusCode, result)
                        }
                    }
                } else if (result is Result.Failure) {
                    Log.d(getLogTag(), result.error.toString() + "**StatusCode=" + response.statusCode)
                    when (result.getErrorCode().toInt()) {
                        1400 -> {
                            // チュートリアル未読の場合
                            val intent = Intent(this, TutorialBaseActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        1000, 1001, 1002, 1003 -> {
                            // 認証のリトライ処理
                            restartSplash()
                        }
                        else -> {
                            showErrorDialog(response.statusCode, result)
                        }
                    }
                }
            }
    }


    /**
     * Last server step: a result of true opens TopActivity, and false opens the terms screen in
     * update mode, which keeps stored preferences.
     */
    private fun callCheckTermsOfUse() {

        val url: String = createUrl(this, R.string.api_terms_check_update)
        Fuel.get(url)
            .header(createHeaderWithToken(this))
            .responseJson { request, response, result ->
                if (result is Result.Success) {
                    val json =
                        Gson().fromJson(result.value.content, JsonObject::class.java) as JsonObject
                    if (json.get("result").asBoolean) {
                        // 利用規約同意済みの場合
                        val intent = Intent(this, TopActivity::class.java)
                        startActivity(intent)
                        finish()
                    } else {
                        // 利用規約未同意の場合
                        showTermsOfUseAgree(true)
                    }
                } else if (result is Result.Failure) {
                    Log.d(getLogTag(), result.error.toString() + "**StatusCode=" + response.statusCode)
                    when (result.getErrorCode().toInt()) {
                        1000, 1001, 1002, 1003 -> {
                            // 認証のリトライ処理
                            restartSplash()
                        }
                        else -> {
                            showErrorDialog(response.statusCode, result)
                        }
                    }
                }
            }
    }


    /**
     * The default false is the no-contract case and calls clearPreferencese. True is passed only
     * from callCheckTermsOfUse and leaves preferences untouched; either way the flag is forwarded
     * as INTENT_KEY_UPDATE_FLAG.
     */
    private fun showTermsOfUseAgree(isUpdate: Boolean = false) {
        if (!isUpdate) {
            clearPreferencese(this)
        }
        val intent = Intent(this, TermsOfUseAgreeActivity::class.java)
        intent.putExtra("INTENT_KEY_UPDATE_FLAG", isUpdate)
        startActivity(intent)
        finish()
    }


    /**
     * READ_PHONE_STATE の権限を要求する
     *   必要な場合は説明ダイアログを表示してから要求
     */
    private fun requestPhoneStatePermission() {
        // shouldShowRequestPermissionRationale is true after an earlier denial, so the explanation
        // dialog comes first and its only button sends the request. Code 200 is the value
        // onRequestPermissionsResult checks before resuming.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.splash_permission_android)
                .setPositiveButton(R.string.btn_common_forward) { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 200)
                }
                .show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 200)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for request code 100 starts the permission request again.
        if (requestCode == 100) {
            requestPhoneStatePermission()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestPhoneStatePermission asks for a single permission, so this loop runs at most once
        // per answer. An empty grantResults, as when the request is interrupted, skips the loop,
        // so nothing is posted or shown.
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // A denial offers the settings screen or closing; the return stops the loop, so
                // the runnable is never posted for a denied result.
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.splash_permission)
                    .setPositiveButton(R.string.btn_common_setting) { _, _ ->
                        showSetting(this)
                    }
                    .setNegativeButton(R.string.btn_common_cancel) { _, _ ->
                        finish()
                    }
                    .show()
                return
            }
            // Only a grant for request code 200 resumes the launch by posting the runnable.
            if (requestCode == 200) {
                Handler().postDelayed(runnable, 1000)
            }
        }
    }

    /**
     * Shown for error code 1302 from receipt validation. Both buttons end this activity, Contact
     * us after handing off to the mailer.
     */
    private fun showDeviceLimitDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.splash_err_device_limit_title)
            .setCancelable(false)
            .setMessage(getString(R.string.splash_err_device_limit, AICFM_MAIL_ADDRESS))
            .setPositiveButton(R.string.btn_common_contact_us) { _, _ ->
                showMailer()
            }
            .setNegativeButton(R.string.btn_common_close) { _, _ ->
                finish()
            }
            .show()
    }

    /**
     * ACTION_SENDTO with a mailto URI targets mail apps only, and the activity finishes right
     * after the hand-off.
     */
    private fun showMailer() {
        val intent = Intent()
        intent.action = Intent.ACTION_SENDTO
        intent.data = Uri.parse("mailto:$AICFM_MAIL_ADDRESS")
        startActivity(intent)
        finish()
    }

    /**
     * A status of -1, which Fuel reports when no response arrived, gives the network message; the
     * error code 1302 gives the device-limit message, and any other code the API message formatted
     * with it. The only button finishes the activity, so every error shown here ends the launch.
     */
    private fun showErrorDialog(status: Int, result: Result<Json, FuelError>) {
        val errorMessage: String = when {
            status == -1 -> {
                getString(R.string.splash_err_network)
            }
            result.getErrorCode().toInt() == 1302 -> {
                getString(R.string.splash_err_device_limit, AICFM_MAIL_ADDRESS)
            }
            else -> {
                getString(R.string.splash_err_api, result.getErrorCode())
            }
        }
        AlertDialog.Builder(this@SplashActivity)
            .setCancelable(false)
            .setMessage(errorMessage)
            .setPositiveButton(R.string.btn_common_forward) { _, _ ->
                finish()
            }
            .show()
    }

    /**
     * Used for error codes 1000 to 1003: the access-token key goes to pullPreference, then
     * recreate rebuilds the activity, so onCreate runs the update check and the whole sequence
     * again.
     */
    private fun restartSplash() {
        pullPreference(this, "PREFERENCE_KEY_ACCESS_TOKEN")
        this.recreate()
    }

    companion object {
        /**
         * Used both in the device-limit messages and as the mailto target.
         */
        private const val AICFM_MAIL_ADDRESS = "support@contact.example"
    }

}
