/*
 * Runs the purchase screen. onCreate shows a progress spinner and registers mUpdatePurchase with
 * the BillingLifecycle held by the application. The purchase history result then fills in the
 * screen, and the purchase button starts billing. A finished purchase sends its receipt and
 * signature to the receipt API, saves the returned access token, calls the terms-agreement API and
 * then opens the tutorial. A failure with no HTTP response offers a retry that resumes at the step
 * that failed, and any other failure shows an error code. The one progress fragment is shown
 * before each async step and dismissed on every outcome.
 */
package jp.co.telvezo.aicfm.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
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

import jp.co.telvezo.aicfm.AICMApplication
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.billing.BillingLifecycle
import jp.co.telvezo.aicfm.fragment.CommonProgressFragment
import jp.co.telvezo.aicfm.util.createHeader
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.deviceId
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.putPreferenceSrting

/**
 * 購入画面
 */
class PurchaseActivity : AppCompatActivity() {

    /**
     * Created once in onCreate before any billing callback can arrive, because every callback and
     * network handler shows or dismisses it.
     */
    private lateinit var mCommonProgressFragment: CommonProgressFragment
    /**
     * Comes from the application rather than being built here, so this activity only attaches its
     * callback and lifecycle observer to it.
     */
    private lateinit var billingLifecycle: BillingLifecycle

    /**
     * コールバック
     */
    private val mUpdatePurchase = object : BillingLifecycle.PurchaseActivityCallback {
        // A null receiptData does nothing, not even showing the spinner. A receipt with a null
        // signature shows the spinner and then throws NullPointerException instead of sending
        // anything.
        override fun updatePurchase(receiptData: String?, signature: String?) {
            if (receiptData != null) {
                mCommonProgressFragment.show(supportFragmentManager, "")
                if (signature != null) {
                    callReceiptCheckApi(receiptData, signature)
                } else {
                    throw NullPointerException()
                }
            }
        }

        // For isTrial the price goes into the description text, the trial views are shown and the
        // button gets the trial label. Otherwise the trial views are hidden and the price goes
        // into the button label instead.
        override fun queryPurchaseHistoryAsyncCallback(isTrial: Boolean) {
            val price = getPrice()
            if (isTrial) {
                //初回
                val descriptionDetail = findViewById<TextView>(R.id.description_detail)
                descriptionDetail.text = getString(R.string.purchase_description_detail, price)
                val trialTitle = findViewById<TextView>(R.id.trial_title)
                trialTitle.visibility = View.VISIBLE
                val trialDescription = findViewById<TextView>(R.id.trial_description)
                trialDescription.visibility = View.VISIBLE
                val trialTextOther = findViewById<TextView>(R.id.trial_text_other)
                trialTextOther.visibility = View.VISIBLE
                val purchaseButton = findViewById<Button>(R.id.btn_purchase)
                purchaseButton.text = getString(R.string.purchase_purchase_trial_button)

            } else {
                //２回目以降
                val descriptionDetail = findViewById<TextView>(R.id.description_detail)
                descriptionDetail.text = getString(R.string.purchase_description_second_detail)
                val trialTitle = findViewById<TextView>(R.id.trial_title)
                trialTitle.visibility = View.GONE
                val trialDescription = findViewById<TextView>(R.id.trial_description)
                trialDescription.visibility = View.GONE
                val trialTextOther = findViewById<TextView>(R.id.trial_text_other)
                trialTextOther.visibility = View.GONE
                val purchaseButton = findViewById<Button>(R.id.btn_purchase)
                purchaseButton.text = getString(R.string.purchase_purchase_button, price)
            }

            // The main area is made visible only here, so the screen stays hidden behind the
            // spinner until the purchase history answers.
            val areaMain = findViewById<LinearLayout>(R.id.area_main)
            areaMain.visibility = View.VISIBLE

            mCommonProgressFragment.dismiss()
        }

        // errorCode does not change the message, which is always the network error. Retry shows
        // the spinner again and reruns the query, which reports back through one of these
        // callbacks. Cancel closes the screen.
        override fun queryPurchaseHistoryAsyncError(errorCode: Int) {
            mCommonProgressFragment.dismiss()
            AlertDialog.Builder(this@PurchaseActivity)
                .setMessage(getString(R.string.purchase_err_network))
                .setPositiveButton(R.string.btn_common_retry, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        mCommonProgressFragment.show(supportFragmentManager, "")
                        billingLifecycle.queryPurchaseHistoryAsync()
                    }
                })
                .setNegativeButton(R.string.btn_common_cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        finish()
                    }
                })
                .show()
        }
    }

    /**
     * 画面生成
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_purchase)

        mCommonProgressFragment = CommonProgressFragment()

        // This spinner is dismissed by queryPurchaseHistoryAsyncCallback or
        // queryPurchaseHistoryAsyncError.
        mCommonProgressFragment.show(supportFragmentManager, "")

        billingLifecycle = (application as AICMApplication).billingLifecycle
        // The callback is set before addObserver because registering the observer brings it up to
        // the current lifecycle state at once. Any work it starts then can already report here.
        billingLifecycle.purchaseActivityCallback = mUpdatePurchase

        lifecycle.addObserver(billingLifecycle)

        init()

    }

    /**
     * 画面初期化
     */
    private fun init() {
        val btnPurchase = findViewById<Button>(R.id.btn_purchase)
        btnPurchase.setOnClickListener {

            // The purchase result comes back asynchronously through
            // mUpdatePurchase.updatePurchase.
            billingLifecycle.startPurchase(this)

        }
    }

    /**
     * レシート情報送信
     *
     * @param receiptData レシートデータ
     * @param signature 署名データ
     */
    fun callReceiptCheckApi(receiptData: String, signature: String) {

        // url 作成
        val url = createUrl(this, R.string.api_receipt_validation)

        // パラメータ
        val params = mapOf(
            "purchaseData" to receiptData,
            "dataSignature" to signature,
            "deviceId" to jp.co.telvezo.aicfm.util.deviceId
        )
        // The body is a flat JSON object, e.g.
        // {"purchaseData":"<receipt>","dataSignature":"<sig>","deviceId":"<id>"}.
        val jsonStr = Gson().toJson(params)
        // リクエスト
        Fuel.post(url)
            .header(createHeader())
            .body(jsonStr)
            .responseJson() { _, response, result ->
                when (result) {
                    is Result.Success -> {
                        // 成功アクセストークンを保存
                        val json = Gson().fromJson(result.value.content, JsonObject::class.java)
                        // The token is saved before callAgreeTermsOfUseApi runs, so it is already
                        // in preferences when that request builds its header with
                        // createHeaderWithToken.
                        val accessToken = json["accessToken"].asString
                        putPreferenceSrting(this, "PREFERENCE_KEY_ACCESS_TOKEN", accessToken)

                        // The spinner stays up across both requests and is dismissed only in the
                        // terms-agreement handler.
                        callAgreeTermsOfUseApi()
                    }
                    is Result.Failure -> {
                        Log.d(logTag, "callDemoReceiptCheckApi\u3000Fail")

                        // Fuel reports -1 when no HTTP response came back. That case is treated as
                        // a network error whose retry resends the same receipt and signature,
                        // while any server status goes to the error-code dialog.
                        if (response.statusCode == -1) {
                            showNetworkError(receiptData, signature)
                        } else {
                            showErrorDialog(result)
                        }

                    }
                }
            }
    }

    /**
     * 利用規約同意API
     */
    private fun callAgreeTermsOfUseApi() {

        // url 作成
        val url = createUrl(this, R.string.api_agree_terms)

        // リクエスト
        Fuel.post(url)
            .header(createHeaderWithToken(this))
            .responseJson { _, response, result ->
                mCommonProgressFragment.dismiss()
                // The spinner is dismissed before branching, so it is gone whichever outcome
                // follows.
                when (result) {
                    is Result.Success -> {
                        showTutorial()
                    }
                    is Result.Failure -> {
                        Log.d(logTag, result.error.toString())

                        if (response.statusCode == -1) {
                            // Passing nulls makes the retry in showNetworkError repeat only this
                            // terms call, since the receipt was already accepted and the token
                            // saved.
                            showNetworkError(null, null)
                        } else {
                            showErrorDialog(result)
                        }

                    }
                }
            }
    }

    /**
     * チュートリアル画面に遷移
     */
    private fun showTutorial() {
        // Finishing means Back from the tutorial does not return to the purchase screen.
        startActivity(Intent(this, TutorialBaseActivity::class.java))
        finish()
    }

    /**
     * エラーダイアログを表示
     * @param result FuelのResult
     */
    private fun showErrorDialog(result: Result<Json, FuelError>) {
        mCommonProgressFragment.dismiss()

        // The code from getErrorCode is formatted into the purchase_err_other message.
        val errorCode = getErrorCode(result)

        val errMsg = getString(R.string.purchase_err_other, errorCode)

        AlertDialog.Builder(this)
            .setMessage(errMsg)
            .setPositiveButton(
                R.string.btn_common_forward,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Only the dialog closes, so the screen stays open with the purchase
                        // button available.
                        di.dismiss()
                    }
                })
            .show()
    }

    /**
     * ネットワークエラーダイアログを表示
     * @param receiptData レシートデータ
     * @param signature 署名データ
     */
    private fun showNetworkError(receiptData: String?, signature: String?) {
        mCommonProgressFragment.dismiss()

        AlertDialog.Builder(this)
            .setMessage(getString(R.string.purchase_err_network))
            .setPositiveButton(
                R.string.btn_common_retry,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        mCommonProgressFragment.show(supportFragmentManager, "")
                        // Null or empty receiptData means the failure came from the terms step, so
                        // only that step is retried. Otherwise the receipt step is resent;
                        // signature is non-null on that path because callReceiptCheckApi takes
                        // non-null parameters.
                        if (receiptData.isNullOrEmpty()) {
                            callAgreeTermsOfUseApi()
                        } else {
                            callReceiptCheckApi(receiptData, signature!!)
                        }
                    }
                })
            .setNegativeButton(
                R.string.btn_common_end,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        finish()
                    }
                })
            .show()
    }

    /**
     * 取得した価格を返す
     *
     * @return 価格
     */
    fun getPrice(): String {

        // This default is returned whenever the application holds no skuDetails or its price is
        // null.
        var price = "\u00a51950"

        val skuDetails = (application as AICMApplication).skuDetails

        skuDetails?.let {

            val pricePlus = skuDetails.price

            // The price is replaced only when both skuDetails and its price are non-null, e.g. a
            // null price keeps the default.
            pricePlus?.let {
                price = skuDetails.price!!
            }
        }

        return price
    }

}
