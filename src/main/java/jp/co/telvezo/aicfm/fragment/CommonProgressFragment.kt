/*
 * Shows the progress layout as a full-screen dialog with a transparent background, so only the
 * layout's own content covers the screen beneath.
 */
package jp.co.telvezo.aicfm.fragment

import android.app.ActionBar
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import jp.co.telvezo.aicfm.R

/**
 * プログレス画面を表示するFragment
 */
class CommonProgressFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fragmentをダイアログスタイルにする
        val customProgressDialog = Dialog(activity)
        // The layout is set before the window is adjusted. Both window calls are skipped when the
        // dialog has no window.
        customProgressDialog.setContentView(R.layout.fragment_progress)
        // 背景を透明
        customProgressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 画面いっぱいにする
        customProgressDialog.window?.setLayout(
            ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT
        )
        return customProgressDialog
    }

    /**
     * Called when the work the dialog covers ends, such as a request's answer arriving. That can be
     * after its screen has stopped (the home button: the dialog goes without waiting for a saved
     * state) or has been destroyed (its dialog went with it, and no fragment manager is left).
     */
    override fun dismiss() {
        if (fragmentManager != null) dismissAllowingStateLoss()
    }
}
