/*
 * Lets the user pick one image or video during the tutorial, shows a preview of it and then moves
 * on to PIN setup. The gallery button checks the read-storage permission and asks for it when it
 * is missing. Once permission is granted, it opens the system document picker. The chosen uri gets
 * a persistable read grant, is stored under "PREFERENCE_KEY_CONTENT" and is drawn by setImage.
 * onResume reads that key back, so the preview returns each time the screen is shown, and deleting
 * writes an empty string that onResume treats as no content.
 */
package jp.co.telvezo.aicfm.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.activity.TutorialBaseActivity
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_IMAGE
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_VIDEO
import jp.co.telvezo.aicfm.util.REQUEST_GALLERY
import jp.co.telvezo.aicfm.util.REQUEST_READ_STORAGE
import jp.co.telvezo.aicfm.util.REQUEST_SETTING
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.putPreferenceSrting
import jp.co.telvezo.aicfm.util.checkContentType
import jp.co.telvezo.aicfm.util.getPath
import jp.co.telvezo.aicfm.util.rotateImageIfRequired
import jp.co.telvezo.aicfm.util.showSetting
import jp.co.telvezo.aicfm.util.logTag

/**
 * Must be hosted by a TutorialBaseActivity, because onResume casts its activity to that type and
 * any other host would throw ClassCastException.
 */
class SetContentFragment : Fragment() {

    // ---------------------------------------------------
    // ライフサイクルメソッド
    // ---------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_set_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 次へボタン処理
        activity?.findViewById<Button>(R.id.btn_forward)?.setOnClickListener {
            showSetPinCode()
        }

        // 画面内ボタン処理
        requireView().findViewById<Button>(R.id.btn_select_content).setOnClickListener {
            clickGalleryBtn()
        }
    }

    /**
     * Runs on every return to this screen, including back navigation from SetPinFragment, so the
     * toolbar title, step marker and forward button are reset here rather than once in
     * onViewCreated.
     */
    override fun onResume() {
        super.onResume()

        activity?.run {

            // 戻るボタン表示、次へボタン有効化
            activity?.findViewById<Button>(jp.co.telvezo.aicamera.mobile.R.id.btn_back)?.visibility = View.VISIBLE
            activity?.findViewById<Button>(R.id.btn_forward)?.isEnabled = true

            // 画面タイトル設定
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = getString(R.string.set_content_title)
            // 次へボタン表記変更
            activity?.findViewById<Button>(R.id.btn_forward)?.text = getString(R.string.btn_common_forward)

            // チュートリアルステップ設定
            (this@SetContentFragment.activity as TutorialBaseActivity).setStepsSelected(jp.co.telvezo.aicamera.mobile.R.id.step_forth)
            // ツールバー設定
            (this@SetContentFragment.activity as TutorialBaseActivity).setToolbarBackButton(true)

            // 保存している画像を表示
            val stringPreference = getStringPreference(this@SetContentFragment.activity!!, "PREFERENCE_KEY_CONTENT")
            // A missing or empty value means no content is chosen, because confirmDeleteContent
            // writes "" to this key, so the preview stays hidden.
            if (!TextUtils.isEmpty(stringPreference)) {
                val uri = Uri.parse(stringPreference)
                setImage(uri)
            }
        }
    }

    // ---------------------------------------------------
    // privateメソッド
    // ---------------------------------------------------

    private fun requestStoragePermission() {

        // 100: ストレージ権限要求
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The rationale dialog cannot be cancelled, so the user must tap forward, which issues
            // the same request code 100 as the direct request below.
            AlertDialog.Builder(this.activity!!)
                    .setCancelable(false)
                    .setMessage(R.string.set_content_permission_android)
                    .setPositiveButton(R.string.btn_common_forward) { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_STORAGE)

                    }
                    .show()
        }else{
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_STORAGE)
        }
    }

    private fun clickGalleryBtn() {
        // When context is null the permission request path is taken even if the permission was
        // already granted.
        if (context != null && ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showGallery()
        } else {
            requestStoragePermission()
        }
    }

    /**
     * ギャラリー起動
     */
    private fun showGallery() {
        Log.d(logTag, "showGallery")

        activity?.also {

            // 200: ファイル選択
            Intent().apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                action = Intent.ACTION_OPEN_DOCUMENT
                // Inside apply this refers to the intent, so the intent itself is started, and its
                // result arrives in onActivityResult with request code 200.
                startActivityForResult(this, REQUEST_GALLERY)
            }
        }
    }

    /**
     * For code 200, any result other than RESULT_OK, such as the user backing out of the picker,
     * leaves the current preview and the stored uri unchanged; code 100 re-runs the permission
     * check through clickGalleryBtn.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SETTING -> {
                clickGalleryBtn()
            }
            REQUEST_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = data?.data

                    uri?.also {
                        context?.grantUriPermission(this.context?.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        setImage(it)
                        context?.also {
                            // The persistable grant is taken before the uri string is saved, so
                            // onResume can reopen the stored value in a later process; the preview
                            // above is drawn using the picker's own grant.
                            context!!.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // PREFERENCE
                            putPreferenceSrting(context!!, "PREFERENCE_KEY_CONTENT", uri.toString())
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results are checked in order. For example, [GRANTED] opens the gallery, while the first
        // denied entry shows the settings dialog once and break prevents further dialogs. An empty
        // array, as when the request is interrupted, does nothing.
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                when (requestCode) {
                    REQUEST_READ_STORAGE -> {
                        showGallery()
                    }
                }
            } else {
                AlertDialog.Builder(activity!!)
                        .setCancelable(false)
                        .setMessage(R.string.set_content_permission)
                        .setPositiveButton(R.string.btn_common_setting) { _, _ ->
                            showSetting(activity!!)
                        }
                        .setNegativeButton(R.string.btn_common_cancel) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                break
            }
        }
    }

    /**
     * 選択した画像を設定
     */
    private fun setImage(uri: Uri) {
        // Stays null when checkContentType returns neither 0 nor 1, and in that case the view is
        // left untouched.
        var bitmap: Bitmap? = null

        // A result of 0 decodes the uri as a still image through the content resolver;
        // checkContentType may run twice with the same arguments.
        if (checkContentType(uri, context) == CONTENT_TYPE_IMAGE) {
            bitmap = MediaStore.Images.Media.getBitmap(activity?.contentResolver, uri)
        } else if (checkContentType(uri, context) == CONTENT_TYPE_VIDEO) {

            val path = getPath(uri , context)
            // When no file path can be resolved for the video uri, the no_movie drawable is shown
            // instead, so the preview area still appears.
            bitmap = if (path.isNullOrEmpty()) {
                BitmapFactory.decodeResource(this@SetContentFragment.resources, R.drawable.no_movie)
            } else {
                ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
            }
        }

        bitmap?.also {

            // Every bitmap, including video thumbnails and the no_movie drawable, is passed
            // through rotateImageIfRequired with the same uri before it is displayed.
            bitmap = rotateImageIfRequired(it, activity!!, uri)

            requireView().findViewById<FrameLayout>(R.id.image_layout_area).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.image_view).setImageBitmap(bitmap)
            // Setting the listener on each call replaces the previous one, so repeated onResume
            // calls do not stack delete handlers.
            requireView().findViewById<ImageView>(R.id.image_delete).setOnClickListener {
                confirmDeleteContent()
            }
        }
    }



    /**
     * ピンコード設定画面表示
     */
    private fun showSetPinCode() {
        // Replaces the whole fragment_container with SetPinFragment and adds the step to the back
        // stack, so back returns here and onResume restores the preview; when fragmentManager is
        // null nothing happens.
        val transaction = fragmentManager?.beginTransaction()
        transaction?.replace(R.id.fragment_container, SetPinFragment())
        transaction?.addToBackStack(null)
        transaction?.commit()
    }


    /**
     * 画像削除確認ダイアログ
     */
    private fun confirmDeleteContent() {
        // Only the positive button clears state: it removes the delete listener, drops the bitmap,
        // hides the area and empties the stored uri.
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.set_content_delete_confirm)
                .setPositiveButton(R.string.btn_common_forward) { dialog, _ ->
                    requireView().findViewById<ImageView>(R.id.image_delete).setOnClickListener(null)
                    requireView().findViewById<ImageView>(R.id.image_view).setImageBitmap(null)
                    requireView().findViewById<FrameLayout>(R.id.image_layout_area).visibility = View.GONE
                    // Writing "" instead of removing the key is enough, because onResume checks
                    // the value with TextUtils.isEmpty.
                    putPreferenceSrting(context!!, "PREFERENCE_KEY_CONTENT", "")
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.btn_common_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }
}
