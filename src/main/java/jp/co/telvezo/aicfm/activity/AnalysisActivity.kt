/*
 * Shows a full-screen, immersive screen that combines a camera preview fragment with an image or
 * looping video taken from a saved content URI. onCreate checks the camera permission and runs
 * init at once if it is granted; otherwise init waits for onRequestPermissionsResult with request
 * code 300. init adds the CameraPreviewFragment under fragmentTag, loads the content through
 * setContent and sets up the triple-tap gesture. onResume adds the fragment again when it is
 * missing. The activity can only be left through showFinishDialog, which opens on a back press or
 * three quick taps.
 */
package jp.co.telvezo.aicfm.activity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.fragment.CameraPreviewFragment
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_IMAGE
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_VIDEO
import jp.co.telvezo.aicfm.util.REQUEST_USE_CAMERA
import jp.co.telvezo.aicfm.util.checkContentType
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.rotateImageIfRequired

class AnalysisActivity: AppCompatActivity() {
    /**
     * Counts taps in the current 1.5 second window; runnable sets it back to 0 when the window
     * ends.
     */
    private var tapCount: Int = 0
    private val fragmentTag: String = "CAMERA_FRAGMENT"
    private val runnable = Runnable {
        tapCount = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        setContentView(R.layout.activity_analysis)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        } else {
            init()
        }
    }

    override fun onResume() {
        super.onResume()
        // Keeps the display awake while this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The fragment is added only when no CameraPreviewFragment is found under fragmentTag,
            // so a preview that is already attached is not added a second time.
            if (supportFragmentManager.findFragmentByTag(fragmentTag) !is CameraPreviewFragment) {
                val transaction = supportFragmentManager.beginTransaction()
                transaction.add(R.id.analysis_container, CameraPreviewFragment(), fragmentTag)
                transaction.commit()
            }
        }
    }

    private fun requestCameraPermission() {
        // Asked also after an earlier denial (the rationale flag is then true), so init is reached
        // once the permission is granted.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_USE_CAMERA)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        for (result in grantResults) {
            // Only request code 300 is handled here, which matches the request made in
            // requestCameraPermission.
            if (result == PackageManager.PERMISSION_GRANTED &&
                requestCode == REQUEST_USE_CAMERA
            ) {
                init()
            }
        }
    }

    private fun init() {

        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.analysis_container, CameraPreviewFragment(), fragmentTag)
        transaction.commit()

        val uriString = getStringPreference(this, "PREFERENCE_KEY_CONTENT")
        // With no stored URI, only the camera preview is shown.
        if (!TextUtils.isEmpty(uriString)) {
            val uri = Uri.parse(uriString)
            setContent(uri)
        }
        // Three taps within 1.5 seconds open the finish dialog
        val touchLayout = findViewById<FrameLayout>(R.id.frame_layout)
        touchLayout.setOnClickListener{
            // The first tap starts the 1.5 second window. Later taps add to the count, and the
            // third opens the dialog. For example, taps at 0 s, 0.4 s and 0.9 s open it, while a
            // third tap at 1.6 s counts as 1 again because runnable has already reset the count.
            if (tapCount == 0) {
                tapCount++
                Handler().postDelayed(runnable, 1500)
            } else {
                tapCount++
                if (tapCount >= 3) {
                    tapCount = 0
                    showFinishDialog()
                }
            }
        }
    }

    private fun setContent(uri: Uri) {
        // タイプの取得
        if(checkContentType(uri, this) == CONTENT_TYPE_IMAGE) {
            var bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            // The bitmap passes through rotateImageIfRequired before it is shown, and the rotated
            // result replaces the decoded one.
            bitmap = rotateImageIfRequired(bitmap, this, uri)
            val imageView = findViewById<ImageView>(R.id.image_content)
            imageView.setImageBitmap(bitmap)
            findViewById<ImageView>(R.id.image_content).visibility = View.VISIBLE
            findViewById<VideoView>(R.id.video_content).visibility = View.GONE
        } else if (checkContentType(uri, this) == CONTENT_TYPE_VIDEO) {
            val videoView = findViewById<VideoView>(R.id.video_content)
            videoView.setVideoURI(uri)
            // Playback starts only once the media is prepared, and looping makes the clip repeat
            // without stopping.
            videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener
            { mp ->
                mp.isLooping = true
                videoView.start()
            })
            findViewById<ImageView>(R.id.image_content).visibility = View.GONE
            findViewById<VideoView>(R.id.video_content).visibility = View.VISIBLE
        }
    }

    /**
     * Replaces the default back behaviour, so pressing back asks for confirmation instead of
     * closing the screen.
     */
    override fun onBackPressed() {
        showFinishDialog()
    }

    private fun showFinishDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_analysis_finish, null)
        val okButton = view.findViewById<Button>(R.id.btn_ok)
        val cancelButton = view.findViewById<Button>(R.id.btn_cancel)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        // Listeners are attached after show() because the click handlers need the dialog it
        // returns.
        val dialog = builder.show()
        okButton.setOnClickListener{
            finish()
            dialog.dismiss()
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
            val decorView = window.decorView
            // Applies the same flags as onCreate again, so the screen goes back to fullscreen with
            // navigation hidden after the dialog is cancelled.
            val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }
    }
}
