/*
 * Shows the terms of use in a WebView and, once the user ticks the agree checkbox and presses
 * agree, routes onward by the update flag read from the launching intent. With the flag set, the
 * agreement is posted to the server and a true result opens the top screen; otherwise the purchase
 * screen opens at once. A failed page load swaps the WebView for a tappable error text that
 * restores and reloads the page. API failures are sent by error code to shared handlers or to a
 * local dialog.
 */
package jp.co.telvezo.aicfm.activity

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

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
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.makeUrl
import jp.co.telvezo.aicfm.util.showAccessTokenError
import jp.co.telvezo.aicfm.util.showDeviceReleaseError
import jp.co.telvezo.aicfm.util.showReceiptExpiredError

import kotlinx.android.synthetic.main.activity_terms_of_use_agree.*

/**
 * 利用規約同意画面
 */
class TermsOfUseAgreeActivity : AppCompatActivity() {

    /** 利用規約更新画面が表示される場合は、利用規約が更新されていると判断  */
    private var mUpdateFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use_agree)

        // A missing extra defaults to false, so a launch without it always takes the purchase path
        // on agree.
        mUpdateFlag = intent.getBooleanExtra("INTENT_KEY_UPDATE_FLAG", false)

        // With caching off, every load, including retries, fetches the terms from the network
        // instead of a stored copy.
        web_view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        web_view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        web_view.isVerticalScrollBarEnabled = true
        web_view.webViewClient = object : WebViewClient() {
            override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(webView, request, error)

                Log.d(logTag, "onReceivedError")
                // A failed image or icon of the loaded terms page leaves the page and the checkbox
                // as they are.
                if (request?.isForMainFrame == false) return

                val errText = Html.fromHtml(getString(R.string.terms_of_use_agree_err_network))
                error_text.text = errText
                error_text_area.visibility = View.VISIBLE
                web_view.visibility = View.GONE
                // The checkbox is disabled while the page is hidden, so it cannot be toggled until
                // the terms load again.
                agree_checkbox.isEnabled = false

                // Tapping the error text reverses the three visibility and enable changes and
                // reloads the same URL; each new error sets this listener again, replacing the
                // previous one.
                error_text.setOnClickListener {
                    error_text_area.visibility = View.GONE
                    web_view.visibility = View.VISIBLE
                    agree_checkbox.isEnabled = true

                    web_view.loadUrl(makeUrl(R.string.terms_of_use_agree_url, this@TermsOfUseAgreeActivity))
                }
            }
        }

        // The agree button's enabled state follows the checkbox, so it stays off until the box is
        // ticked.
        agree_checkbox.setOnCheckedChangeListener { _, isChecked ->
            btn_agree.isEnabled = isChecked
        }

        btn_agree.setOnClickListener {
            Log.d(logTag, "onReceivedError")
            // Only an update launch needs the server call; a first agreement goes straight to
            // purchase without any request.
            if (mUpdateFlag) {
                callAgreeTermsOfUseApi()
            } else {
                showPurchase()
            }
        }

        web_view.loadUrl(makeUrl(R.string.terms_of_use_agree_url, this))
    }

    /**
     * 利用規約同意APIコール
     */
    private fun callAgreeTermsOfUseApi() {
        // The progress dialog is shown before the request and dismissed first in the callback, on
        // both success and failure.
        val progressFragment = CommonProgressFragment().apply {
            show(supportFragmentManager, "")
        }

        val url = this.createUrl(R.string.api_agree_terms)

        Fuel.post(url)
                .header(createHeaderWithToken())
                .responseJson { _, response, result ->
                    progressFragment.dismiss()

                    when (result) {
                        is Result.Success -> {
                            // A successful HTTP call can still be a refusal: the body's boolean
                            // result field decides, e.g. a body with result false and errorCode 5
                            // logs errCode=5 and shows the dialog instead of the top screen.
                            val resJson = Gson().fromJson(result.value.content, JsonObject::class.java)
                            val resultFlag = resJson["result"]
                            if (resultFlag.asBoolean) {
                                showTop()
                            } else {
                                val errCode = resJson["errorCode"].asInt
                                Log.d(logTag, "$url errCode=$errCode")
                                showErrorDialog(response.statusCode, result)
                            }
                        }
                        is Result.Failure -> {
                            Log.d(logTag, result.error.toString())
                            // Codes 1000 and 1001 share the access-token handler, and any other
                            // code falls through to the local dialog.
                            when (result.getErrorCode().toInt()) {
                                API_ERROR_ACCESSTOKEN_INVALID, API_ERROR_ACCESSTOKEN_EXPIRED -> showAccessTokenError()
                                API_ERROR_DEVICE_REMOVEALED -> showDeviceReleaseError()
                                API_ERROR_AUTH_RECEIPT_EXPIRED -> showReceiptExpiredError()
                                else -> showErrorDialog(response.statusCode, result)
                            }
                        }
                    }
                }
    }

    /**
     * 購入画面を表示し、自身の画面を終了する
     */
    private fun showPurchase() {
        val intent = Intent(this, PurchaseActivity::class.java)
        startActivity(intent)
        // Finishing here removes the terms screen, so pressing back from purchase does not return
        // to it.
        finish()
    }

    /**
     * TOP画面を表示し、自身の画面を終了する
     */
    private fun showTop() {
        val intent = Intent(this, TopActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * エラー時のダイアログ表示
     */
    private fun showErrorDialog(statusCode: Int, result: Result<Json, FuelError>) {
        // A status of -1 selects the network message; any other status, e.g. 500, formats the API
        // message with the code from result.getErrorCode().
        val errMsg = if (statusCode != FUEL_NETWORK_ERROR_STATUS_CODE) {
            getString(R.string.terms_of_use_agree_err_api, result.getErrorCode())
        } else {
            getString(R.string.terms_of_use_agree_err_api_network)
        }

        // The dialog only closes itself, leaving this screen open so the user can press agree
        // again.
        AlertDialog.Builder(this)
                .setMessage(errMsg)
                .setPositiveButton(R.string.btn_common_forward) { dialog, _ -> dialog!!.dismiss() }
                .show()
    }
}
