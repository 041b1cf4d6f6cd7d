/*
 * Shared helpers for the app's screens: JSON request headers and API URLs built from string
 * resources, error codes pulled from network responses, media content URIs resolved and inspected,
 * photo orientation fixed from EXIF data, and blocking error dialogs that send the user back to
 * SplashActivity. Only the input filter is held as state. Persistent values go through the
 * preference helpers by key: the access token is read by createHeaderWithToken, and the same key
 * is passed to pullPreference by each error dialog. getLogTag must be called directly from the
 * function whose location it should report.
 */
package jp.co.telvezo.aicfm.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputFilter
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.activity.SplashActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

// Rejects any input containing symbol characters (such as emoji) or surrogate characters
@JvmField val filter = InputFilter { source, start, end, dest, dstart, dend ->
    for (k in start until end) {
        // Returning "" drops the whole inserted chunk, not just the offending character, so
        // pasting "a" followed by an emoji inserts nothing; returning null keeps the input
        // unchanged.
        val type = Character.getType(source[k]).toByte()
        if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
            return@InputFilter ""
        }
    }
    null
}

fun createHeader(): HashMap<String, String> {
    return hashMapOf("Content-Type" to "application/json")
}

fun createHeaderWithToken(context: Context?): HashMap<String, String> {
    return hashMapOf(
        "Content-Type" to "application/json",
        "X-Oss-Api-Key" to getStringPreference(context!! , "PREFERENCE_KEY_ACCESS_TOKEN")
    )
}

@SuppressLint("MissingPermission")
fun getDeviceId(): String {
    // Build.getSerial needs the phone-state permission at runtime and the lint check for it is
    // suppressed, so callers must already hold that permission.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        Build.getSerial()
    } else {
        Build.SERIAL
    }
}

fun getPath(uri: Uri?, context: Context?): String {
    val projection = arrayOf(MediaStore.Video.Media.DATA)
    val contentResolver = context?.contentResolver
    val docId = try {
        // getDocumentId throws for URIs that are not document URIs; the null result routes to the
        // fallback below.
        DocumentsContract.getDocumentId(uri)
    } catch (e :IllegalArgumentException) {
        null
    }
    val videoId: String = docId?.split(":")?.last() ?: uri.toString().split("/").last()


    val cursor = contentResolver?.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        MediaStore.Video.Media._ID + "=?",
        arrayOf(videoId),
        null
    )

    // use closes the cursor on every way out.
    cursor.use {
        val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
        cursor?.moveToFirst()
        // The context must be non-null: a null context leaves cursor null and count!! throws. A
        // matching row returns its file path; no row returns "".
        return if (cursor?.count!! > 0) cursor.getString(columnIndex!!) else ""
    }
}

fun getFilter() = filter
fun createUrl(context: Context?, api: Int): String {
    return if (context == null) {
        ""
    } else {
        // The resource strings are concatenated as-is, so any separating slash must be part of one
        // of them.
        context.getString(R.string.api_base) + context.getString(api)
    }
}

fun getDateFormatWithLocale(): SimpleDateFormat {
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault())
}

fun getErrorCode(result: Result<Json, FuelError>): String {

    // Failure bodies are raw bytes decoded to text, and success bodies are already JSON, so both
    // paths feed the same parser.
    val data = when (result) {
        is Result.Failure -> String(result.error.errorData)
        is Result.Success -> result.value.content
        else ->  result.get().content
    }
    return try {
        // A body like {"errorCode":"E001"} gives "E001". Malformed JSON or a missing field (get
        // returns null, so asString throws) falls to "9999".
        Gson().fromJson(data, JsonObject::class.java).get("errorCode").asString
    } catch (e: Exception ) {
        Log.d(getLogTag(), e.toString())
        "9999"
    }
}
fun getLogTag(): String {
    // Index 3 skips the stack-walking frames and getLogTag itself, landing on the caller; calling
    // through another helper shifts the reported location.
    val methodInfo = Thread.currentThread().stackTrace[3]
    return methodInfo.className + "." + methodInfo.methodName + ":" + methodInfo.lineNumber
}

/**
 * Both the model and the manufacturer must match exactly, case included.
 */
fun isPCTE410JAW() = Build.MODEL.equals("PC-TE410JAW") && Build.MANUFACTURER.equals("NEC")

fun getVersionCode(context: Context?): Int {
    val versionCode: Int?
    try {
        val packageInfo = context?.packageManager?.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
        // Only NameNotFoundException becomes 0; a null context or package info throws
        // NullPointerException to the caller.
        versionCode = packageInfo?.versionCode ?: throw NullPointerException()
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        return 0
    }

    return versionCode
}

fun showSetting(activity: Activity) {
    val intent = Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = Uri.fromParts("package", activity.packageName, null)
    }
    // The result arrives in the activity's onActivityResult with request code 100.
    activity.startActivityForResult(intent, REQUEST_SETTING)
}

fun makeUrl(id: Int, context: Context): String {
    return context.getString(R.string.api_base) + context.getString(id)
}

@Throws(IOException::class)
fun rotateImageIfRequired(bitmap: Bitmap, context: Context, uri: Uri): Bitmap {
    // The descriptor is closed right after the orientation is read, before any bitmap work, and
    // also when the EXIF data can't be read.
    val input = context.contentResolver.openAssetFileDescriptor(uri, "r")!!
    val orientation = input.use {
        val ei = ExifInterface(input.fileDescriptor)
        ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }
    // Only the three pure rotations are corrected; mirrored or transposed orientations return the
    // bitmap untouched.
    return when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap(bitmap, 90)
        ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap(bitmap, 180)
        ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap(bitmap, 270)
        else -> bitmap
    }
}

private fun rotateBitmap(bitmap: Bitmap, degree: Int): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degree.toFloat())
    // createBitmap sizes the output to the rotated bounds, so 90 and 270 swap width and height;
    // true enables filtering.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

@Throws(IOException::class)
fun checkContentType(uri: Uri, context: Context?): Int {
    try {
        // Opening a descriptor checks that the URI is readable (it is closed again at once); on
        // failure the stored content preference is cleared and -1 returned.
        context?.contentResolver?.openAssetFileDescriptor(uri, "r")?.close()
    } catch (e: Exception) {
        Log.d(getLogTag(), e.toString())
        if (context != null) {
            putPreferenceSrting(context, "PREFERENCE_KEY_CONTENT", "")
        }
        return CONTENT_TYPE_NOTHING
    }

    // use closes the cursor even on the early return. "video/mp4" gives 1, "image/jpeg" gives 0,
    // and an empty result or a null context gives -1.
    context?.contentResolver?.query(uri, null, null, null, null, null)
        ?.use { cursor -> return if (cursor.moveToFirst()) {
                if (cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)).contains("video"))
                    CONTENT_TYPE_VIDEO else CONTENT_TYPE_IMAGE
            } else CONTENT_TYPE_NOTHING
        }
    return CONTENT_TYPE_NOTHING
}

fun showAccessTokenError(activity: Activity) {
    pullPreference(activity, "PREFERENCE_KEY_ACCESS_TOKEN")
    // The dialog cannot be cancelled, so the button is the only way out: it restarts
    // SplashActivity with CLEAR_TOP and finishes this activity.
    AlertDialog.Builder(activity)
        .setCancelable(false)
        .setMessage(R.string.common_err_accesstoken_unavailable)
        .setPositiveButton(R.string.btn_common_forward){ _, _ ->
            val intent = Intent(activity, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
            activity.finish()
        }.show()
}

fun showDeviceReleaseError(activity: Activity) {
    pullPreference(activity, "PREFERENCE_KEY_ACCESS_TOKEN")
    // Same flow as the access-token error, differing only in the message.
    AlertDialog.Builder(activity)
        .setCancelable(false)
        .setMessage(R.string.common_err_device_release)
        .setPositiveButton(R.string.btn_common_forward){ _, _ ->
            val intent = Intent(activity, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
            activity.finish()
        }.show()
}
fun showReceiptExpiredError(activity: Activity) {
    pullPreference(activity, "PREFERENCE_KEY_ACCESS_TOKEN")
    // Same flow again, shown when the receipt has expired.
    AlertDialog.Builder(activity)
        .setCancelable(false)
        .setMessage(R.string.common_err_receipt_expired)
        .setPositiveButton(R.string.btn_common_forward){ _, _ ->
            val intent = Intent(activity, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
            activity.finish()
        }.show()
}

/*
 * Preference helpers: every persistent value is a string in one private preferences file, and a
 * key that was never written reads as "".
 */
private fun preferences(context: Context) =
    context.getSharedPreferences("jp.co.telvezo.aicfm.preferences", Context.MODE_PRIVATE)

fun getStringPreference(context: Context, key: String): String = preferences(context).getString(key, "") ?: ""

fun putPreferenceSrting(context: Context, key: String, value: String) =
    preferences(context).edit().putString(key, value).apply()

fun pullPreference(context: Context, key: String) = preferences(context).edit().remove(key).apply()

fun clearPreferencese(context: Context) = preferences(context).edit().clear().apply()

/*
 * The screens also call these helpers as properties and extensions; each form hands on to the
 * function above under its own JVM name. logTag adds one frame, which getLogTag's index 3 skips.
 */
val logTag: String
    @JvmName("logTagOfCaller") get() = getLogTag()

val deviceId: String
    @JvmName("deviceIdOfThisDevice") get() = getDeviceId()

val dateFormatWithLocale: SimpleDateFormat
    @JvmName("dateFormatOfLocale") get() = getDateFormatWithLocale()

@JvmName("createUrlFor")
fun Context?.createUrl(api: Int) = createUrl(this, api)

@JvmName("createHeaderWithTokenOf")
fun Context?.createHeaderWithToken() = createHeaderWithToken(this)

@JvmName("putPreferenceSrtingTo")
fun Context.putPreferenceSrting(key: String, value: String) = putPreferenceSrting(this, key, value)

@JvmName("getErrorCodeOf")
fun Result<Json, FuelError>.getErrorCode() = getErrorCode(this)

@JvmName("rotateImageIfRequiredOf")
fun Bitmap.rotateImageIfRequired(context: Context, uri: Uri) = rotateImageIfRequired(this, context, uri)

@JvmName("getPathOf")
fun Uri?.getPath(context: Context?) = getPath(this, context)

@JvmName("showAccessTokenErrorOn")
fun Activity.showAccessTokenError() = showAccessTokenError(this)

@JvmName("showDeviceReleaseErrorOn")
fun Activity.showDeviceReleaseError() = showDeviceReleaseError(this)

@JvmName("showReceiptExpiredErrorOn")
fun Activity.showReceiptExpiredError() = showReceiptExpiredError(this)
