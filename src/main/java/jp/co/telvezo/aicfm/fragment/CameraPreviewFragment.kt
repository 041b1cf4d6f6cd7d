/*
 * Runs a face analysis pipeline over camera frames and posts each analysed person to a server once
 * they leave the view. onImageAvailable mirrors, rotates and scales each JPEG frame to the preview
 * size and passes it to the Analyzer, whose callback calls onResult. onResult turns the pipeline's
 * instances into Person objects and keeps only large faces that have been tracked for at least 300
 * ms. It then either draws them on the overlay or collects people whose tracking number has
 * disappeared and posts them. A failed post is merged into the next one until three generic
 * failures end the screen with a dialog.
 */
package jp.co.telvezo.aicfm.fragment

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.Image
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.util.Date

import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.activity.AnalysisActivity
import jp.co.telvezo.aicfm.activity.TopActivity
import jp.co.telvezo.aicfm.analyzer.Analyzer
import jp.co.telvezo.aicfm.data.Person
import jp.co.telvezo.aicfm.pepi.Pepiline
import jp.co.telvezo.aicfm.pepi.data.AgeGender
import jp.co.telvezo.aicfm.pepi.data.MultiInstance
import jp.co.telvezo.aicfm.pepi.data.Rect
import jp.co.telvezo.aicfm.pepi.data.Track
import jp.co.telvezo.aicfm.pepi.node.AGEEngine
import jp.co.telvezo.aicfm.pepi.node.IoUTracker
import jp.co.telvezo.aicfm.pepi.node.Memory
import jp.co.telvezo.aicfm.pepi.node.PCNEngine
import jp.co.telvezo.aicfm.util.ANALYSIS_ERROR_LIMIT
import jp.co.telvezo.aicfm.util.API_ERROR_ACCESSTOKEN_EXPIRED
import jp.co.telvezo.aicfm.util.API_ERROR_ACCESSTOKEN_INVALID
import jp.co.telvezo.aicfm.util.API_ERROR_AUTH_RECEIPT_EXPIRED
import jp.co.telvezo.aicfm.util.API_ERROR_DEVICE_REMOVEALED
import jp.co.telvezo.aicfm.util.FUEL_NETWORK_ERROR_STATUS_CODE
import jp.co.telvezo.aicfm.util.PCN_INPUT_LANDSCAPE_HEIGHT
import jp.co.telvezo.aicfm.util.PCN_INPUT_LANDSCAPE_WIDTH
import jp.co.telvezo.aicfm.util.PCN_INPUT_PORTRAIT_HEIGHT
import jp.co.telvezo.aicfm.util.PCN_INPUT_PORTRAIT_WIDTH
import jp.co.telvezo.aicfm.util.createHeaderWithToken
import jp.co.telvezo.aicfm.util.createUrl
import jp.co.telvezo.aicfm.util.dateFormatWithLocale
import jp.co.telvezo.aicfm.util.getErrorCode
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.showAccessTokenError
import jp.co.telvezo.aicfm.util.showDeviceReleaseError
import jp.co.telvezo.aicfm.util.showReceiptExpiredError
import jp.co.telvezo.aicfm.view.AutoFitTextureView
import jp.co.telvezo.aicfm.view.FaceOverlayView

/**
 * 人物分析を行い解析した人物の情報をAPIに送信するクラス。
 */
class CameraPreviewFragment : CameraCaptureBaseFragment() {

    /**
     * Created in onViewCreated. Until then, frames passed to analyze are skipped by the ?. call.
     */
    private var mAnalyzer: Analyzer? = null
    /**
     * People who passed the size and 300 ms checks and are waiting to leave the frame. It holds at
     * most one entry per tracking number, and an entry is removed once it is sent.
     */
    private val mAnalysisTargetList = ArrayList<Person>()
    /**
     * People from a post that failed with a generic error. They are merged into the next post and
     * cleared only after a successful post.
     */
    private var mSendErrorList = ArrayList<Person>()
    /**
     * Maps a tracking number to the time in milliseconds when it was first seen at qualifying
     * size. This measures how long a face has stayed in view.
     */
    private val mDetectionMap = mutableMapOf<Long, Long>()
    /**
     * Counts generic send failures since the last success. The third one shows the error dialog
     * instead of queueing a retry.
     */
    private var mErrCount = 0

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {

        // Used only when the texture was not ready in onResume, so the camera opens as soon as the
        // surface exists.
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture?, width: Int, height: Int) {
            openCamera(width, height)
        }

        // On a size change, the outputs and the preview transform are recalculated for the new
        // width and height.
        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture?, width: Int, height: Int) {
            setUpCameraOutputs(width, height)
            configureTransform(width, height)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture?): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture?) {
        }
    }

    /**
     * Hands onResult the analysed frame bitmap together with the pipeline's output.
     */
    private val mAnalyzeCallback = object: Analyzer.Callback {
        override fun analyzeCallback(input: Bitmap, result: Analyzer.Result) {
            onResult(input, result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // TextureViewをセット
        mTextureView = view.findViewById(R.id.texture_view)
        // 分析結果のOverlayViewをセット
        mOverlayView = view.findViewById(R.id.view_face_overlay)

        // 分析を実行するスレッドを開始
        mAnalyzer = Analyzer(mAnalyzeCallback)
        // The pipeline's detector size depends on the orientation at view creation; see
        // createPepiline.
        mAnalyzer?.apply {
            setPepiline(createPepiline())
            start()
        }
    }

    override fun onDestroyView() {
        // The analyzer thread started in onViewCreated ends with the view and closes its Pepiline.
        mAnalyzer?.interrupt()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        // TextureViewが準備されているかをcheckし、準備完了済みであれば直接openCameraを呼ぶ
        if (mTextureView.isAvailable) {
            openCamera(mTextureView.width, mTextureView.height)
        } else {
            // 準備完了の通知はSurfaceTextureListenerで受け取る
            mTextureView.surfaceTextureListener = surfaceTextureListener
        }
    }

    override fun onPause() {
        closeCamera()
        stopBackgroundThread()
        // The fragment removes itself from its manager on every pause, after the camera and
        // background thread are stopped.
        fragmentManager?.beginTransaction()
            ?.remove(this)
            ?.commit()
        super.onPause()
    }

    /**
     * Expects a JPEG image. The bytes of the first plane are decoded whole into a bitmap, and the
     * image is closed once they are copied.
     */
    override fun onImageAvailable(image: Image) {
        // JPEGイメージを取得
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // イメージを解放
        image.close()
        // The mirror is applied first and the rotation after it. With sensor 90, only portrait
        // rotates (by 270). With sensor 270, landscape rotates by 180 and every other orientation
        // by 90. Other sensor values are only mirrored.
        val assetMatrix = Matrix()
        // 左右反転
        assetMatrix.postScale(-1F, 1F)
        // 画面が縦向き/横向きかによって画像の回転を調整
        val orientation = resources.configuration.orientation
        // センサー向きが90度で端末を縦向きにしたときの回転処理
        if (sensorOrientation == 90 && orientation == Configuration.ORIENTATION_PORTRAIT) {
            assetMatrix.postRotate(270F)
        }
        // センサー向きが270度のときの回転処理
        if (sensorOrientation == 270) {
            when (orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    assetMatrix.postRotate(180F)
                }
                else -> {
                    assetMatrix.postRotate(90F)
                }
            }
        }

        // 反転・回転を適用したビットマップを作成
        val bitmapWithMatrix =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, assetMatrix, false)
        // ビットマップとしてキャプチャした画像はTextureViewの幅と高さに変換
        val analysisBitmap = Bitmap.createScaledBitmap(
            bitmapWithMatrix, mTextureView.width, mTextureView.height, false
        )
        // The analysed bitmap always has the TextureView's width and height in pixels, whatever
        // size the JPEG had.
        mAnalyzer?.analyze(analysisBitmap)
    }

    /**
     * カメラを切り替える
     */
    fun switchCamera() {
        switchCameraInner()
    }

    /**
     * Builds the stages in order: face detection, then IoUTracker on "face", then Memory wrapping
     * the age-gender engine under the names "track" and "age-gender". These are the keys onResult
     * reads from each instance.
     */
    private fun createPepiline(): Pepiline {
        val pepiline = Pepiline()
        // 顔検出用エンジンの取得
        val pcnEngine = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The detector input size follows the orientation at creation time: 512x384 in
            // landscape and 360x640 otherwise.
            PCNEngine(activity, PCN_INPUT_LANDSCAPE_WIDTH, PCN_INPUT_LANDSCAPE_HEIGHT, PCNEngine.Options())
        } else {
            PCNEngine(activity, PCN_INPUT_PORTRAIT_WIDTH, PCN_INPUT_PORTRAIT_HEIGHT, PCNEngine.Options())
        }
        pcnEngine.setNumThreads(-1)
        pepiline.add(pcnEngine)
        pepiline.add(IoUTracker("face", 0.3F))
        // 年齢性別推定エンジン
        val ageEngine = AGEEngine(activity, 1)
        ageEngine.setNumThreads(-1)
        pepiline.add(
            Memory(
                ageEngine,
                "track",
                "age-gender"
            )
        )
        return pepiline
    }

    /**
     * Each instance must hold a Rect under "face", an AgeGender under "age-gender" and a Track
     * under "track". A missing or differently typed value throws a cast exception.
     */
    private fun onResult(input: Bitmap, result: Analyzer.Result) {
        (result.result["instances"] as MultiInstance).stream()
            .map {
                Person(
                    (it["face"] as Rect).x,
                    (it["face"] as Rect).y,
                    (it["face"] as Rect).w,
                    (it["face"] as Rect).h,
                    (it["face"] as Rect).angle,
                    (it["age-gender"] as AgeGender).age,
                    (it["age-gender"] as AgeGender).maleScore,
                    (it["age-gender"] as AgeGender).femaleScore,
                    (it["track"] as Track).serial
                )
            }
            .toArray()
            .filter { it is Person }
            .also {
                // Filled with this frame's qualifying faces. A 100x80 face has area 8000 and
                // passes only if mMinDistance is 8000 or less.
                val detectPersonList = arrayListOf<Person>()
                it.forEach { obj ->
                    obj as Person
                    Log.d(logTag, "***AreaSize=${obj.h * obj.w}***")
                    // 一定以上の大きさの顔のみ分析対象にする
                    if (obj.h * obj.w >= mMinDistance) {
                        // 最初の顔認識の確定時間を設定
                        // 過去に検出されていないときは現在の時間をセット
                        obj.firstTrackingTime =
                            if (!mDetectionMap.containsKey(obj.trackingNo)) {
                                // A tracking number seen for the first time gets the current time.
                                // Later frames reuse the stored time, so writing it back below
                                // leaves the map entry unchanged.
                                System.currentTimeMillis()
                            } else {
                                mDetectionMap[obj.trackingNo]!!
                            }

                        mDetectionMap[obj.trackingNo] = obj.firstTrackingTime
                        Log.d(
                            logTag,
                            "***Person.trackingNo=${obj.trackingNo} Person.age=${obj.age} Person.male?=${obj.isMale} obj.firstTrackingTime=${obj.firstTrackingTime}***"
                        )
                        Log.d(logTag, "***analysisAreaSize=${obj.h * obj.w}***")
                        // Only faces tracked for at least 300 ms count. For a face first seen at
                        // 1000 ms, a frame at 1200 ms is ignored, while a frame at 1300 ms
                        // qualifies.
                        if (obj.firstTrackingTime + 300 <= System.currentTimeMillis()) {
                            // 分析対象者がいない、もしくはトラッキング番号が一致する人がいない場合に分析対象にする。
                            if (mAnalysisTargetList.isEmpty()
                                || mAnalysisTargetList.none { it.trackingNo == obj.trackingNo }) { // これで重複回避可能
                                mAnalysisTargetList.add(obj)
                            }
                            // A face that is already a target is still added to this frame's list,
                            // and that is what keeps it from being treated as finished.
                            detectPersonList.add(obj)
                        }
                    }
                }

                // In TopActivity the faces are only drawn on the overlay, and no post is made.
                if (activity is TopActivity) {
                    mOverlayView!!.setResult(detectPersonList, result.processingMillis)
                } else if (activity is AnalysisActivity) {
                    // 分析対象にするPersonがいれば、それぞれに分析完了判定を行う。
                    // Bitmapを解放
                    input.recycle()

                    // 検出されなくなった顔だけを取り出す
                    val analysis = detectPersonList.stream()
                        // トラッキング番号の配列に変換
                        .map { it.trackingNo }
                        .toArray()

                    // Targets whose tracking number is absent from this frame's qualifying faces
                    // are finished. A person is therefore sent on the first frame where they
                    // vanish, shrink below the size limit or lose their track.
                    val finishedList =
                        mAnalysisTargetList.filter { !analysis.contains(it.trackingNo) }

                    // 分析対象者が画面内から消えたときは処理を実行
                    if (finishedList.isNotEmpty()) {
                        Log.d(logTag, "*** tracking finish. send person info API")
                        callSendAnalysisResultApi(finishedList)
                    }
                }
            }
    }

    /**
     * 分析したユーザー情報をAPIに送信する
     */
    private fun callSendAnalysisResultApi(personList: List<Person>) {
        // Runs on the analyzer thread, while a pause can detach the fragment at any moment: the
        // activity is read once, and a detached fragment posts nothing.
        val host = activity ?: return
        val api = host.createUrl(R.string.api_send_analysis)

        // Newly finished people come first, followed by everyone from earlier failed posts.
        val mergedList = arrayListOf(personList, mSendErrorList).flatten()

        // 送信するので分析対象から消す
        mAnalysisTargetList.removeIf { person ->
            personList.any { it.trackingNo == person.trackingNo }
        }

        // The finished people are removed from the target list before the request. After a generic
        // failure they remain only in mSendErrorList.
        Fuel.post(api)
            .header(host.createHeaderWithToken())
            .body(createBody(mergedList))
            .responseJson { _, response, result ->
                // The fragment removes itself on pause; an answer that comes after that finds no
                // activity and is dropped.
                if (activity == null) return@responseJson
                when (result) {
                    is Result.Success -> {
                        // The parsed "result" flag is only logged. Any Success result clears the
                        // retry state.
                        val resultFlag = Gson()
                            .fromJson(result.value.content, JsonObject::class.java)
                            .get("result")
                            .asBoolean
                        // 送信エラーがないのでerrListは空にする。
                        mSendErrorList.clear()
                        mErrCount = 0
                        Log.d(logTag, "$resultFlag")
                    }
                    is Result.Failure -> {
                        Log.d(logTag, result.error.toString())
                        val errCode = getErrorCode(result)
                        // Codes 1000 to 1003 show their own errors and neither retry nor count.
                        // Every other code counts toward the retry limit.
                        when (errCode.toInt()) {
                            API_ERROR_ACCESSTOKEN_INVALID ->
                                activity!!.showAccessTokenError()
                            API_ERROR_ACCESSTOKEN_EXPIRED ->
                                activity!!.showAccessTokenError()
                            API_ERROR_DEVICE_REMOVEALED ->
                                activity!!.showDeviceReleaseError()
                            API_ERROR_AUTH_RECEIPT_EXPIRED ->
                                activity!!.showReceiptExpiredError()
                            else -> {
                                // With three straight failures, the first two queue personList for
                                // the next post and the third shows the dialog instead.
                                mErrCount += 1
                                // リトライは3回
                                if (mErrCount < ANALYSIS_ERROR_LIMIT) {
                                    mSendErrorList.addAll(personList)
                                } else {
                                    showErrorDialog(response.statusCode, result)
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * エラーダイアログを表示
     */
    private fun showErrorDialog(
        status: Int,
        result: Result<Json, FuelError>
    ) {
        // APIリトライ回数分の送信エラーが発生したらダイアログを表示
        val errorMsg: String = when (status) {
            // ネットワークエラー（FuelError）の場合
            FUEL_NETWORK_ERROR_STATUS_CODE -> getString(R.string.analysis_err_network)
            // ネットワークエラー（FuelError）以外の場合
            else -> getString(R.string.analysis_err_api, getErrorCode(result))
        }
        // A status of -1 selects the network message, and any other status selects the API message
        // with the error code. The dialog cannot be cancelled, and its only button finishes the
        // activity.
        AlertDialog.Builder(activity!!)
            .setCancelable(false)
            .setMessage(errorMsg)
            .setPositiveButton(R.string.btn_common_forward) { _, _ ->
                activity?.finish()
            }
            .show()
    }

    /**
     * サーバーに送信するパラメータを作成
     */
    private fun createBody(personList: List<Person>): String {
        val reports = arrayListOf<Map<String, Any?>>()
        for (obj in personList) {
            val age = obj.age
            // Gender is encoded as 0 for male and 1 otherwise.
            val gender = if (obj.isMale) 0 else 1
            // detectedAt is the time the body is built, so all reports in one post carry nearly
            // the same time.
            val detectedAt = dateFormatWithLocale.format(Date())
            reports.add(
                mapOf(
                    "gender" to gender,
                    "age" to age,
                    "detectedAt" to detectedAt
                )
            )
        }
        // Produces JSON such as {"reports":[{"gender":0,"age":35,"detectedAt":"..."}]}.
        val body: Map<String, List<Map<String, Any?>>> = mapOf(
            "reports" to reports
        )
        Log.d(logTag, Gson().toJson(body))
        return Gson().toJson(body)
    }

}
