/*
 * Camera2 base of the camera fragments. The subclass sets mTextureView and mOverlayView, starts the
 * background thread and calls openCamera once the TextureView is available; closeCamera and
 * stopBackgroundThread undo that. The camera given by the stored camera id (front unless "0" is
 * stored) streams to the TextureView and to a JPEG ImageReader whose frames go to
 * onImageAvailable on the background thread. The reader is sized so that the frame, once the
 * subclass has rotated it upright, is the detector input size: 512x384 in landscape and 360x640
 * otherwise.
 */
package jp.co.telvezo.aicfm.fragment

import android.content.Context
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface

import androidx.fragment.app.Fragment

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import jp.co.telvezo.aicfm.util.CAMERA_ID_BACK
import jp.co.telvezo.aicfm.util.CAMERA_ID_FRONT
import jp.co.telvezo.aicfm.util.PCN_INPUT_LANDSCAPE_HEIGHT
import jp.co.telvezo.aicfm.util.PCN_INPUT_LANDSCAPE_WIDTH
import jp.co.telvezo.aicfm.util.PCN_INPUT_PORTRAIT_HEIGHT
import jp.co.telvezo.aicfm.util.PCN_INPUT_PORTRAIT_WIDTH
import jp.co.telvezo.aicfm.util.PREFERENCE_KEY_CAMERA_ID
import jp.co.telvezo.aicfm.util.TrackingMinDistance
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.putPreferenceSrting
import jp.co.telvezo.aicfm.view.AutoFitTextureView
import jp.co.telvezo.aicfm.view.FaceOverlayView

/**
 * カメラのプレビューとキャプチャを行う基底クラス。
 */
abstract class CameraCaptureBaseFragment : Fragment() {

    /** プレビューを表示するTextureView。サブクラスのonViewCreatedでセットする */
    protected lateinit var mTextureView: AutoFitTextureView

    /** 分析結果を描画するOverlayView */
    protected var mOverlayView: FaceOverlayView? = null

    /**
     * Clockwise rotation in degrees of the opened camera's sensor (0, 90, 180 or 270), read in
     * setUpCameraOutputs.
     */
    protected var sensorOrientation: Int = 0
        private set

    /**
     * Smallest face area in pixels (w * h) worth analysing: the preview area times
     * TrackingMinDistance.MIDDLE, so a 1080x1920 preview needs about 46x46. 0 until
     * setUpCameraOutputs runs.
     */
    protected var mMinDistance: Int = 0
        private set

    private var mCameraId: String? = null
    private var mFacingBack = false
    private var mCameraDevice: CameraDevice? = null
    private var mCaptureSession: CameraCaptureSession? = null
    private var mImageReader: ImageReader? = null
    private var mPreviewSize: Size? = null

    private var mBackgroundThread: HandlerThread? = null
    private var mBackgroundHandler: Handler? = null

    /** Held from openCamera until the open finishes, and by closeCamera, so the two never overlap. */
    private val mCameraOpenCloseLock = Semaphore(1)

    /**
     * JPEGフレームを受け取ったときの処理。バックグラウンドスレッドで呼ばれ、imageのcloseは呼び出し先が行う。
     */
    protected abstract fun onImageAvailable(image: Image)

    private val mOnImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        try {
            // Only the newest frame is taken; older queued ones are dropped.
            val image = reader.acquireLatestImage() ?: return@OnImageAvailableListener
            if (isAdded) {
                onImageAvailable(image)
            } else {
                image.close()
            }
        } catch (e: IllegalStateException) {
            // The reader or image was closed by closeCamera while this frame was handled.
            Log.d(logTag, e.toString())
        }
    }

    private val mStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            mCameraDevice = cameraDevice
            try {
                createCameraPreviewSession()
            } finally {
                mCameraOpenCloseLock.release()
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraDevice.close()
            mCameraDevice = null
            mCameraOpenCloseLock.release()
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            Log.e(logTag, "camera error $error")
            cameraDevice.close()
            mCameraDevice = null
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Sets up the outputs and the transform for a width x height preview area, then opens the
     * camera; the preview starts on the background thread once the camera is open.
     */
    protected fun openCamera(width: Int, height: Int) {
        val activity = activity ?: return
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val cameraId = mCameraId ?: return
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
        try {
            manager.openCamera(cameraId, mStateCallback, mBackgroundHandler)
        } catch (e: Exception) {
            // CameraAccessException, SecurityException or IllegalArgumentException: no callback
            // will come, so the lock is given back here.
            Log.e(logTag, e.toString())
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Closes the session, the camera and the ImageReader; waits for an open in progress first.
     */
    protected fun closeCamera() {
        try {
            mCameraOpenCloseLock.acquire()
        } catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        }
        try {
            mCaptureSession?.close()
            mCaptureSession = null
            mCameraDevice?.close()
            mCameraDevice = null
            mImageReader?.close()
            mImageReader = null
        } finally {
            mCameraOpenCloseLock.release()
        }
    }

    /**
     * Picks the camera, reads its sensor orientation, creates the ImageReader (kept until
     * closeCamera), chooses the preview size, sets the TextureView's aspect ratio and computes
     * mMinDistance from the width x height preview area. Safe to call again while the camera runs.
     */
    protected fun setUpCameraOutputs(width: Int, height: Int) {
        val activity = activity ?: return
        val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val cameraIds = manager.cameraIdList
            // A stored id this device lacks falls back to its first camera.
            val storedId = if (getStringPreference(activity, PREFERENCE_KEY_CAMERA_ID) == CAMERA_ID_BACK) CAMERA_ID_BACK else CAMERA_ID_FRONT
            val cameraId = if (cameraIds.contains(storedId)) storedId else cameraIds.firstOrNull() ?: return
            val characteristics = manager.getCameraCharacteristics(cameraId)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            mFacingBack = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK

            val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val inputWidth = if (landscape) PCN_INPUT_LANDSCAPE_WIDTH else PCN_INPUT_PORTRAIT_WIDTH
            val inputHeight = if (landscape) PCN_INPUT_LANDSCAPE_HEIGHT else PCN_INPUT_PORTRAIT_HEIGHT
            // Frames come in the sensor's orientation, so the size is turned when the sensor is
            // at a right angle to the display: portrait 360x640 is then read as 640x360.
            val swapped = areDimensionsSwapped(activity.windowManager.defaultDisplay.rotation)
            val readerWidth = if (swapped) inputHeight else inputWidth
            val readerHeight = if (swapped) inputWidth else inputHeight
            if (mImageReader == null) {
                mImageReader = ImageReader.newInstance(readerWidth, readerHeight, ImageFormat.JPEG, 2).apply {
                    setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                }
            }

            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val previewSize = choosePreviewSize(map?.getOutputSizes(SurfaceTexture::class.java), readerWidth, readerHeight)
            mPreviewSize = previewSize
            // The preview size is in sensor orientation; the view gets it turned to match the screen.
            if (landscape) {
                mTextureView.setAspectRatio(previewSize.width, previewSize.height)
            } else {
                mTextureView.setAspectRatio(previewSize.height, previewSize.width)
            }

            mCameraId = cameraId
            mMinDistance = (width.toLong() * height * TrackingMinDistance.MIDDLE.value).toInt()
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    /**
     * Fits the camera image to a viewWidth x viewHeight TextureView for the display rotation, and
     * tells the overlay the analysed frame size, which is the TextureView's size, and its bounds.
     */
    protected fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val activity = activity ?: return
        mOverlayView?.setInputSize(viewWidth, viewHeight)
        mOverlayView?.setLayoutSize(mTextureView)
        val previewSize = mPreviewSize ?: return
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / previewSize.height,
                viewWidth.toFloat() / previewSize.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate(90f * (rotation - 2), centerX, centerY)
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180f, centerX, centerY)
        }
        // The analysed frames are always mirrored, and the system mirrors only the front camera's
        // preview, so the back camera's preview is mirrored here to keep the face boxes in place.
        if (mFacingBack) {
            matrix.postScale(-1f, 1f, centerX, centerY)
        }
        mTextureView.setTransform(matrix)
    }

    protected fun startBackgroundThread() {
        val thread = HandlerThread("CameraBackground")
        thread.start()
        mBackgroundThread = thread
        mBackgroundHandler = Handler(thread.looper)
    }

    protected fun stopBackgroundThread() {
        val thread = mBackgroundThread ?: return
        thread.quitSafely()
        try {
            thread.join()
        } catch (e: InterruptedException) {
            Log.e(logTag, e.toString())
        }
        mBackgroundThread = null
        mBackgroundHandler = null
    }

    /**
     * 前面カメラと背面カメラを切り替える。選択は保存され、表示中であればカメラを開き直す。
     */
    protected fun switchCameraInner() {
        val activity = activity ?: return
        val nextId = if (mCameraId == CAMERA_ID_BACK) CAMERA_ID_FRONT else CAMERA_ID_BACK
        putPreferenceSrting(activity, PREFERENCE_KEY_CAMERA_ID, nextId)
        if (mTextureView.isAvailable) {
            closeCamera()
            openCamera(mTextureView.width, mTextureView.height)
        }
    }

    /**
     * Runs on the background thread with the open/close lock held.
     */
    private fun createCameraPreviewSession() {
        val cameraDevice = mCameraDevice ?: return
        val reader = mImageReader ?: return
        val previewSize = mPreviewSize ?: return
        try {
            val texture = mTextureView.surfaceTexture
            texture?.setDefaultBufferSize(previewSize.width, previewSize.height)
            val targets = listOfNotNull(texture?.let { Surface(it) }, reader.surface)
            val requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            targets.forEach { requestBuilder.addTarget(it) }
            cameraDevice.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera was closed in the meantime.
                    if (mCameraDevice == null) {
                        return
                    }
                    mCaptureSession = session
                    try {
                        session.setRepeatingRequest(requestBuilder.build(), null, mBackgroundHandler)
                    } catch (e: CameraAccessException) {
                        Log.e(logTag, e.toString())
                    } catch (e: IllegalStateException) {
                        Log.e(logTag, e.toString())
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(logTag, "capture session configuration failed")
                }
            }, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(logTag, e.toString())
        }
    }

    /**
     * The largest size of the same ratio as ratioWidth:ratioHeight, up to 1920x1080; the ratio
     * size itself when none fits.
     */
    private fun choosePreviewSize(choices: Array<Size>?, ratioWidth: Int, ratioHeight: Int): Size {
        return choices
            ?.filter {
                it.width * ratioHeight == it.height * ratioWidth
                        && it.width <= MAX_PREVIEW_WIDTH && it.height <= MAX_PREVIEW_HEIGHT
            }
            ?.maxByOrNull { it.width * it.height }
            ?: Size(ratioWidth, ratioHeight)
    }

    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        return when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> sensorOrientation == 90 || sensorOrientation == 270
            Surface.ROTATION_90, Surface.ROTATION_270 -> sensorOrientation == 0 || sensorOrientation == 180
            else -> false
        }
    }

    private companion object {
        const val MAX_PREVIEW_WIDTH = 1920
        const val MAX_PREVIEW_HEIGHT = 1080
    }
}
