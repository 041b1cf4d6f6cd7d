/*
 * Shows a camera preview fragment, a navigation drawer of info screens, and a circular thumbnail
 * of the chosen content item on the content-select button. onCreate checks camera permission and
 * either calls init at once or requests the permission; the permission result, the settings
 * dialog's cancel button and an activity result with code 100 also lead to init. init wires the
 * buttons and drawer and adds the camera fragment, and startCamera adds it at most once, found by
 * fragmentTag. onResume runs the store update check, whose callback also calls startCamera, then
 * reloads the thumbnail and device name from preferences.
 */
package jp.co.telvezo.aicfm.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.navigation.NavigationView

import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.fragment.CameraPreviewFragment
import jp.co.telvezo.aicfm.fragment.InfoDialogFragmentBase
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_IMAGE
import jp.co.telvezo.aicfm.util.CONTENT_TYPE_VIDEO
import jp.co.telvezo.aicfm.util.CheckAppUpdate
import jp.co.telvezo.aicfm.util.REQUEST_SETTING
import jp.co.telvezo.aicfm.util.REQUEST_USE_CAMERA
import jp.co.telvezo.aicfm.util.checkContentType
import jp.co.telvezo.aicfm.util.getPath
import jp.co.telvezo.aicfm.util.getStringPreference
import jp.co.telvezo.aicfm.util.logTag
import jp.co.telvezo.aicfm.util.rotateImageIfRequired
import jp.co.telvezo.aicfm.util.showSetting

import kotlinx.android.synthetic.main.activity_top.*

import kotlin.math.max

class TopActivity : AppCompatActivity(), CheckAppUpdate.Callback {

  // カメラ画面のフラグメントのタグ
  private val fragmentTag = "CAMERA_FRAGMENT"

  /**
   * Runs f once, on the first layout pass where the view has both a positive width and height,
   * then removes the listener so later layouts do not run it again; if the view never gets a
   * positive size, f never runs and the listener stays registered.
   */
  fun <T: View> T.afterMeasured(f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        if (measuredWidth > 0 && measuredHeight > 0) {
          viewTreeObserver.removeOnGlobalLayoutListener(this)
          f()
        }
      }
    })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_top)

    // tool bar を app bar に設定する
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    // メニュー的なとき用の ActionBarDrawerToggle
    val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.app_name, R.string.app_name)
    drawer_layout.addDrawerListener(toggle)
    toggle.syncState()

    // カメラ権限チェック
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
      requestCameraPermission()
    } else {
      init()
    }
  }

  /**
   * 画面起動時のカメラ起動、ボタンイベントのセット、ドロワーメニューセット
   * カメラパーミッションが問題ない時のみ実行する
   */
  private fun init(){

    // init can run more than once, so each setter here replaces the earlier listener rather than
    // adding another.
    setOnClickEvent()
    setMenu()
    startCamera()
  }

  /**
   * Runs on every return to this screen, so a content choice or device name changed in another
   * activity shows up here.
   */
  override fun onResume() {
    super.onResume()
    // AppUpdateCheck呼出し
    CheckAppUpdate(this, this).callVersionCheckFromStore()
    // 背景を設定する
    setBackgroundContent()
    // デバイス名表示更新
    text_device_name.text = getStringPreference(this@TopActivity, "PREFERENCE_KEY_DEVICE_NAME")
  }

  /**
   * アップデートチェック成功時
   */
  override fun checkUpdateCallback() {
    // カメラ起動
    startCamera()
  }

  /**
   * カメラ起動
   */
  private fun startCamera(){

    // Checked again here because the update-check callback can call this without going through
    // init.
    if(ContextCompat.checkSelfPermission(this@TopActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      // すでにカメラフラグメントが生成されていたら何もしない
      supportFragmentManager.findFragmentByTag(fragmentTag)?.run {
        if (this is CameraPreviewFragment) {
          return
        }
      }
      // カメラ用フラグメントを生成する
      val tran = supportFragmentManager.beginTransaction()
      tran.add(R.id.camera_container, CameraPreviewFragment(), fragmentTag )
      // Allows the commit even after the activity's state was saved, as the update callback may
      // arrive then, at the cost that the add can be lost on restore.
      tran.commitAllowingStateLoss()
    }
  }

  /**
   * 各種ボタンイベントセット
   */
  private fun setOnClickEvent(){

    // 解析開始ボタン
    btn_start_analysis.setOnClickListener(object:View.OnClickListener{
      override fun onClick(view: View?) {
        // Permission is checked at click time because init also runs after the settings dialog is
        // cancelled without a grant.
        if(ContextCompat.checkSelfPermission(this@TopActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
          showStartDialog()
        } else {
          showPermissionSettingDialog()
        }
      }
    })

    // ソース選択ボタン
    btn_select_content.setOnClickListener(object:View.OnClickListener{
      override fun onClick(view: View?) {
        // ソース選択画面を起動する
        val intent = Intent(this@TopActivity, ChangeContentActivity::class.java)
        startActivity(intent)
      }
    })

    // カメラ切り替えボタン
    btn_switch_camera.setOnClickListener(object:View.OnClickListener{
      override fun onClick(view: View?) {

        // カメラ表示用のフラグメントを取得して、カメラ切り替え実行
        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
        // The type check also covers no fragment at all, which is the case when the camera never
        // started.
        if(fragment is CameraPreviewFragment){
          fragment.switchCamera()
        }
      }
    })
  }

  /**
   * ナビゲーションにメニュー設定
   */
  private fun setMenu(){

    // ナビゲーションメニュー
    navigation_drawer.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener{
      override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId){

          R.id.menu_license->{

            // ライセンス画面
            val intent = Intent(this@TopActivity, OssLicensesMenuActivity::class.java)
            intent.putExtra("title", getString(R.string.menu_license))
            startActivity(intent)
          }

          R.id.menu_setting->{

            // システム設定画面
            val intent = Intent(this@TopActivity, SettingActivity::class.java)
            startActivity(intent)

          }

          R.id.menu_pin->{

            // PIN再発行画面
            val intent = Intent(this@TopActivity, ChangePinActivity::class.java)
            intent.putExtra("title", getString(R.string.menu_reissue_pin))
            startActivity(intent)

          }

          else -> {

            // InfoDialogFragmentBase を表示する
            val fragment = InfoDialogFragmentBase()
            val args = Bundle()

            // An item matching none of these branches still shows the dialog, with an empty
            // argument bundle.
            when (item.itemId) {

              // アプリについて表示
              R.id.menu_app -> {
                args.putInt("BUNDLE_KEY_LAYOUT_ID", R.layout.fragment_about_app)
              }

              // 解約方法表示
              R.id.menu_cancellation -> {
                args.putInt("BUNDLE_KEY_LAYOUT_ID", R.layout.fragment_about_cancel)
                args.putInt("BUNDLE_KEY_TITLE_ID", R.string.about_cancel_title)
              }

              // プライバシーポリシー表示
              R.id.menu_privacy -> {
                args.putInt("BUNDLE_KEY_LAYOUT_ID", R.layout.fragment_menu_webview)
                args.putInt("BUNDLE_KEY_TITLE_ID", R.string.menu_privacy_policy)
              }

              // 利用規約表示
              R.id.menu_terms -> {
                args.putInt("BUNDLE_KEY_LAYOUT_ID", R.layout.fragment_menu_webview)
                args.putInt("BUNDLE_KEY_TITLE_ID", R.string.menu_terms_of_use)

              }
            }

            // 呼び出し
            fragment.arguments = args
            fragment.show(supportFragmentManager, InfoDialogFragmentBase::class.java.simpleName)
          }
        }

        // ドロワ閉じる
        drawer_layout.closeDrawer(navigation_drawer)
        // Returning true marks every item as handled, so the drawer is closed in all branches.
        return true
      }
    })
  }

  /**
   * 背景を設定する
   */
  private fun setBackgroundContent() {

    var bitmap: Bitmap?
    var contentUri = getStringPreference(this, "PREFERENCE_KEY_CONTENT")

    // A missing or empty preference shows the placeholder image.
    if(TextUtils.isEmpty(contentUri)) {
      btn_select_content.setImageResource(R.drawable.top_noimage)
    } else {

      val getUri = Uri.parse(contentUri)

      // 0: 画像, 1: 動画
      if(checkContentType(getUri, this) == CONTENT_TYPE_IMAGE) {
        bitmap = MediaStore.Images.Media.getBitmap(contentResolver, getUri)
      } else if (checkContentType(getUri, this) == CONTENT_TYPE_VIDEO){

        val path = getPath(getUri, this)

        // A video whose file path cannot be resolved gets the fixed no_movie image in place of a
        // thumbnail.
        if(!path.isNullOrEmpty()){
          bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
        }else{
          bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_movie)
        }
      }else{
        bitmap = null
      }

      // The rotation step needs the Uri as well as the bitmap.
      bitmap?.let {
        // 必要に応じてbitmapを回転させる
        bitmap = it.rotateImageIfRequired(this, getUri)

        // ビューが読み込まれた状態であればVIewのサイズが取得できる
        btn_select_content.afterMeasured {

          // 円形の写真を書き出す
          btn_select_content.setImageBitmap(drawCircleBitmap(bitmap!!))
        }
      }
    }
  }

  /**
   * 円形のビットマップを返す
   *
   * @param bitmap 変換するビットマップ
   * @return 円形ビットマップ
   */
  fun drawCircleBitmap(bitmap: Bitmap):Bitmap{

    // ボタン（画像設定先）が読み込まれた状態であればVIewのサイズが取得できる
    btn_select_content.afterMeasured {}

    //　画像のサイズを決定する
    var size = btn_select_content.width

    // 画像のサイズをボタンの幅に合わせる
    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false)

    // 描画先の初期化
    val output:Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // The output is a transparent size×size square, where size is the button width, and the source
    // was scaled to the same square.
    val canvas:Canvas = Canvas(output)
    val paint:Paint = Paint()

    paint.isAntiAlias = true

    // キャンバスを透明で塗りつぶす
    canvas.drawARGB(0, 0, 0, 0)

    // 円を描画する
    val r = size / 2f
    // The opaque circle of radius size/2, centred in the square, becomes the mask for the next
    // draw.
    canvas.drawCircle(r,r,r,paint)
    // With SRC_IN, the image drawn next is kept only where the circle was painted, so the corners
    // stay transparent.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    val rect = Rect()

    // ボタンの縦横に合わせて、描画先の座標を計算する
    var left = if( btn_select_content.width < btn_select_content.height) 0 else (size - max( btn_select_content.width, btn_select_content.height)) / 2
    var top = if( btn_select_content.height < btn_select_content.width) 0 else (size - max( btn_select_content.width, btn_select_content.height)) / 2

    // For a 200×100 button, size is 200, left and top are both 0, and the destination is
    // (0,0,200,100), so the top half of the circular image is filled.
    rect.left = left
    rect.top = top
    rect.right = left + btn_select_content.width
    rect.bottom = top + btn_select_content.height

    canvas.drawBitmap(scaledBitmap,
        Rect(0, 0,  btn_select_content.width,  btn_select_content.height),
        rect,
        paint)

    return output
  }

  /**
   * カメラパーミッションをリクエストする
   */
  private fun requestCameraPermission(){

    // 確認が必要な場合
    if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
      // The dialog cannot be cancelled, so the only way on is the button that asks for the
      // permission.
      AlertDialog.Builder(this)
          .setCancelable(false)
          .setMessage(R.string.top_permission_android)
          .setPositiveButton(R.string.btn_common_forward, object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
              // ユーザーに許可の確認を求める
              requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_USE_CAMERA)
            }
          })
          .show()

    } else {
      // ユーザーに許可の確認を求める
      requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_USE_CAMERA)
    }
  }

  /**
   * パーミッションREQUESTの結果を受け取るファンクション
   *
   * @param requestCode リクエストコード
   * @param permissions リクエストしたパーミッション
   * @param grantResults 権限の結果
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // Any denied result shows the settings dialog and stops the loop; an empty result array does
    // nothing.
    for (grantResult in grantResults) {
      if(grantResult != PackageManager.PERMISSION_GRANTED){
        showPermissionSettingDialog()
        break
      } else {
        // カメラ初期化
        if(requestCode == REQUEST_USE_CAMERA) {
          // Only request code 300, used by requestCameraPermission, starts init here.
          init()
        }
      }
    }
  }

  /**
   * 戻り値ハンドリング
   * @param requestCode  リクエストコード
   * @param resultCode   成功か失敗か未定義か
   * @param intent       受取データ
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

    // Any result with request code 100 re-runs init, whatever resultCode is.
    if(requestCode == REQUEST_SETTING){
      // カメラ初期化
      init()
    }
  }

  /**
   * ダイアログを表示してから、解析画面に画面推移する
   */
  private fun showStartDialog(){

    // Viewの生成
    val view = layoutInflater.inflate(R.layout.dialog_analysis_start, null)
    // The buttons belong to the custom layout, so their listeners are set after show() returns the
    // dialog they dismiss.
    val btnOk: Button = view.findViewById(R.id.btn_ok)
    val btnCancel: Button = view.findViewById(R.id.btn_cancel)

    // AlertDialogの生成
    val dialog = AlertDialog.Builder(this)
    dialog.setView(view)
    val alertDialog = dialog.show()

    // ボタン：OK押下

    btnOk.setOnClickListener(object:View.OnClickListener{
      override fun onClick(view: View?) {

        Log.d(logTag, "showStartDialog btnOk click")

        // 計測画面推移
        val intent = Intent(this@TopActivity, AnalysisActivity::class.java)
        startActivity(intent)

        // ダイアログ閉じる
        alertDialog.dismiss()
      }
    })


    // ボタン：キャンセル押下
    btnCancel.setOnClickListener(object:View.OnClickListener{
      override fun onClick(view: View?) {

        // ダイアログ閉じる
        alertDialog.dismiss()
      }
    })
  }

  /**
   * 「カメラの使用許可」を求めるダイアログ
   */
  private fun showPermissionSettingDialog(){
    // カメラ権限がない場合の表示
    AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.top_permission)
        .setPositiveButton(R.string.btn_common_setting, object:DialogInterface.OnClickListener{
          override fun onClick(dialog: DialogInterface?, which: Int) {
            showSetting(this@TopActivity)
          }
        }).setNegativeButton(R.string.btn_common_cancel,object: DialogInterface.OnClickListener{
          override fun onClick(dialog: DialogInterface?, which: Int) {
            init()
          }
        })
        .show()
  }
}
