/*
 * Checks Google Play for an available update and, only when one is reported, fetches a
 * forced-update version code from the server API with Fuel. The installed version code is compared
 * with that value to show either a blocking dialog or an optional one, and both dialogs can send
 * the user to the Play Store page, which also finishes the activity. No available update, a failed
 * Play lookup, a failed request or declining the optional update all end in
 * callback.checkUpdateCallback(), so the caller continues from there. Every outcome arrives
 * asynchronously, after callVersionCheckFromStore() has returned.
 */
package jp.co.telvezo.aicfm.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.result.Result
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import jp.co.telvezo.aicfm.R

class CheckAppUpdate(val activity: Activity, val callback: Callback) {
    /**
     * Returns at once, and the outcome comes later through the completion listener, so the caller
     * must not go on until the callback runs or the store opens.
     */
    fun callVersionCheckFromStore() {
        try {
            val manager = AppUpdateManagerFactory.create(activity)
            manager.appUpdateInfo.addOnCompleteListener {
                try {
                    // Reading it.result on a failed task throws, and the RuntimeException catch
                    // below turns that into a plain callback.
                    if (it.result.updateAvailability() != UPDATE_AVAILABILITY) {
                        callback.checkUpdateCallback()
                    } else {
                        callGetForcedUpdate()
                    }
                } catch (e: RuntimeException) {
                    Log.e(logTag, e.toString())
                    callback.checkUpdateCallback()
                }
            }
        } catch (e: Exception) {
            // Covers failures while creating the manager or registering the listener.
            e.printStackTrace()
            callback.checkUpdateCallback()
        }
    }

    /**
     * 強制アプリ更新確認
     */
    private fun callGetForcedUpdate() {
        val url = createUrl(activity, R.string.api_version_forcedupdate)
        Fuel.get(url)
            .responseJson { _, _, result ->
                when (result) {
                    is Result.Success -> {
                        val json: JsonObject =
                            Gson().fromJson(
                                result.value.content,
                                JsonObject::class.java
                            )

                        val forcedUpdateVersionCode =
                            json.get(API_KEY_FORCED_UPDATE).asLong
                        // A version at or below the server value is forced: with a server value of
                        // 41, an installed 41 gets the forced dialog and an installed 42 gets the
                        // optional one.
                        if (getVersionCode(activity) <= forcedUpdateVersionCode) {
                            showUpdateForceDialog()
                        } else {
                            showUpdateAnyDialog()
                        }
                    }
                    is Result.Failure -> {
                        // A failed request skips both dialogs and lets the caller continue.
                        callback.checkUpdateCallback()
                    }
                }
            }

    }

    private fun showUpdateForceDialog() {
        // The dialog cannot be cancelled and has one button, so the only way out is the store.
        AlertDialog.Builder(activity)
            .setCancelable(false)
            .setMessage(R.string.update_forced)
            .setPositiveButton(R.string.btn_common_forward) { _, _ ->
                showGooglePlayStore()
            }.show()
    }

    private fun showUpdateAnyDialog() {
        // Only the negative button hands control back through the callback.
        AlertDialog.Builder(activity)
            .setCancelable(false)
            .setMessage(R.string.update_any)
            .setPositiveButton(R.string.btn_common_yes) { _, _ ->
                showGooglePlayStore()
            }.setNegativeButton(R.string.btn_common_no) { _, _ ->
                callback.checkUpdateCallback()
            }.show()
    }

    /**
     * Tries the market: scheme first and falls back to the https page when no app can handle it.
     */
    private fun showGooglePlayStore() {
        try {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("$MARKET_URL$APP_PACKAGE_NAME")
                )
            )
        } catch (e: android.content.ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("$PLAY_STORE_URL$APP_PACKAGE_NAME")
                )
            )
        }

        // Runs after either store launch, and no callback follows on this path.
        activity.finish()
    }

    companion object {
        private const val MARKET_URL = "market://details?id="
        private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id="
        private const val APP_PACKAGE_NAME = "jp.co.telvezo.aicamera.mobile"

        /**アップデート有効 */
        private const val UPDATE_AVAILABILITY = 2
    }

    /**
     * Implemented by the caller to resume its own flow once no update is required.
     */
    interface Callback {
        fun checkUpdateCallback()
    }
}
