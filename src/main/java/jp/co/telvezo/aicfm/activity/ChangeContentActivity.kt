/*
 * Lets the user pick an image or video through the system document picker, previews it, and
 * remembers the choice as a URI string under PREFERENCE_KEY_CONTENT. init restores the saved
 * preview. The select button checks READ_EXTERNAL_STORAGE, asks for it with request code 100 if
 * missing, and otherwise opens the picker with code 200. onActivityResult keeps a persistable read
 * grant on the returned URI, shows it through setImage and saves it. Confirming deletion clears
 * the preview and stores an empty string, which init treats as nothing saved.
 */
package jp.co.telvezo.aicfm.activity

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
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_IMAGE
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_VIDEO
import jp.co.telvezo.aicfm.util.REQUEST_GALLERY
import jp.co.telvezo.aicfm.util.REQUEST_READ_STORAGE
import jp.co.telvezo.aicfm.util.REQUEST_SETTING
import jp.co.telvezo.aicfm.util.checkContentType
import jp.co.telvezo.aicfm.util.getPath
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.putPreferenceSrting
import jp.co.telvezo.aicfm.util.rotateImageIfRequired
import jp.co.telvezo.aicfm.util.showSetting
import kotlinx.android.synthetic.main.activity_change_content.*

/**
 * コンテンツ選択画面
 */
class ChangeContentActivity : AppCompatActivity() {

    /**
     * onCreate
     *
     * @param savedInstanceState Bundle?
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_content)

        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        this.init()
    }

    /**
     * 画面初期化
     */
    private fun init() {
        // The value is a URI string saved by an earlier pick, or empty after a deletion.
        val contentString = getStringPreference(this, "PREFERENCE_KEY_CONTENT")
        // An empty or missing value skips the restore, so the preview area stays as the layout
        // defines it.
        if(TextUtils.isEmpty(contentString).not()) {
            setImage(Uri.parse(contentString))
        }

        btn_select_content.setOnClickListener { clickGalleryBtn() }
    }

    /**
     * ギャラリーボタンをクリックした際の処理
     */
    private fun clickGalleryBtn(){
        // The permission is checked on every click, so a grant revoked since the last visit is
        // asked for again.
        val isStorageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

        if (isStorageGranted.not()) {
            this.requestStoragePermission()
        } else {
            showGallery()
        }
    }

    /**
     * ギャラリーを表示する
     */
    private fun showGallery() {
        val intent = Intent()
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns content URIs that can be opened as
        // streams and can take a persistable grant.
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        // 200：ギャラリー選択のリクエストコード
        startActivityForResult(intent, REQUEST_GALLERY)
    }

    /**
     * ギャラリー画面から戻ってきた場合等に呼ばれる。
     *
     * @param requestCode Int
     * @param resultCode Int
     * @param data Intent?
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 100 repeats the permission-checked click flow, and code 200 handles a pick.
        when (requestCode) {
            // 権限リクエスト
            REQUEST_SETTING -> clickGalleryBtn()
            // ギャラリー選択
            REQUEST_GALLERY ->
                // 何か選択された状態で戻ってきたとき
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled pick or a result without a URI leaves the current preview and
                    // the saved value untouched.
                    data?.data?.let { uri ->
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        setImage(uri)

                        // URIの永続的な読み取り権限を取得し、sharedPreferenceに保存する
                        // The persistable grant lets the saved URI be opened again in later
                        // sessions, when init passes it to setImage.
                        this.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        // Saving only after setImage means a URI is stored only once a pick has
                        // returned successfully.
                        putPreferenceSrting(this, "PREFERENCE_KEY_CONTENT", uri.toString())
                    }
                }
        }
    }

    /**
     * ストレージアクセス権限リクエスト
     */
    private fun requestStoragePermission() {
        // A rationale is due when the user denied earlier without blocking further requests; the
        // dialog cannot be cancelled, so its only exit is the request.
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.set_content_permission_android)
                    .setPositiveButton(R.string.btn_common_forward) { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_STORAGE)
                    }
                    .show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_READ_STORAGE)
        }
    }

    /**
     * ストレージアクセス権限取得結果
     *
     * @param requestCode Int
     * @param permissions Array<out String>
     * @param grantResults IntArray
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        // ストレージアクセスのリクエスト
        for (result in grantResults) {
            // A single denied entry shows the settings dialog and ends the loop, so the picker
            // stays closed.
            if (result != PackageManager.PERMISSION_GRANTED) {
                // 権限が拒否された場合
                AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.set_content_permission)
                        .setPositiveButton(R.string.btn_common_setting) { _, _ ->
                            showSetting(this)
                        }
                        .setNegativeButton(R.string.btn_common_cancel) { d, _ -> d.dismiss() }
                        .show()
                break
            }

            // The picker opens only for a granted result belonging to the storage request code
            // 100.
            if (requestCode == REQUEST_READ_STORAGE) {
                showGallery()
            }
        }
    }

    /**
     * 画像セット
     * @param uri Uri
     */
    private fun setImage(uri: Uri) {
        // checkContentType 0 means image and 1 means video; any other value gives null, and
        // nothing is shown.
        var bitmap :Bitmap? = when {
            // 画像選択の場合
            checkContentType(uri, this) == CONTENT_TYPE_IMAGE -> MediaStore.Images.Media.getBitmap(contentResolver, uri)

            // 動画選択の場合
            checkContentType(uri, this) == CONTENT_TYPE_VIDEO -> {
                val path = uri.getPath(this)
                // If a video URI has no file path, the no_movie placeholder is shown instead of a
                // mini thumbnail.
                if (path.isNullOrEmpty())
                    BitmapFactory.decodeResource(resources, R.drawable.no_movie)
                else
                    ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND)
            }
            else -> null
        }

        // A null bitmap leaves the preview area and its delete listener unchanged.
        bitmap?.let { original ->
            bitmap = original.rotateImageIfRequired(this, uri)
            image_layout_area.visibility = View.VISIBLE
            image_view.setImageBitmap(bitmap)

            // The delete action is wired only once a preview is actually shown.
            image_delete.setOnClickListener { confirmDeleteContent() }

        }
    }

    /**
     * アクションバーのバックボタン がタップされた時の動作
     *
     * @return Boolean
     */
    override fun onSupportNavigateUp(): Boolean {
        // As on the address screen, the up arrow simply performs a back press.
        onBackPressed()
        return true
    }

    /**
     * 設定の削除確認ダイアログ
     */
    private fun confirmDeleteContent() {

        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(R.string.set_content_delete_confirm)
        dialog.setPositiveButton(R.string.btn_common_forward) { d, _ ->
            image_delete.setOnClickListener(null)
            image_view.setImageBitmap(null)
            image_layout_area.visibility = View.GONE
            // Storing an empty string instead of a URI makes the next init skip the restore.
            putPreferenceSrting(this, "PREFERENCE_KEY_CONTENT", "")

            d.dismiss() }
        // Cancelling keeps both the preview and the saved URI.
        dialog.setNegativeButton(R.string.btn_common_cancel) { d, _ -> d.dismiss() }
        dialog.show()
    }
}
