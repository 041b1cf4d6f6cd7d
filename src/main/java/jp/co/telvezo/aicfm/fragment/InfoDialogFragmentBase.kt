/*
 * Builds a full-screen dialog whose layout comes from a resource id in the arguments, and whose
 * title and body depend on that layout and on a second string id. onCreateDialog sets the layout,
 * then setTitle fills the bar title and setContent either loads a page into the WebView or wires
 * an external link, and the close button dismisses the dialog. Both helpers read the same
 * arguments bundle, so callers must put the layout id under BUNDLE_KEY_LAYOUT_ID and, for the web
 * pages, a string id under BUNDLE_KEY_TITLE_ID. A layout id of zero or less falls back to the
 * default DialogFragment dialog.
 */
package jp.co.telvezo.aicfm.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.telvezo.aicfm.R
import jp.co.telvezo.aicfm.util.makeUrl

class InfoDialogFragmentBase : DialogFragment() {

    companion object {
        const val BUNDLE_KEY_LAYOUT_ID = "BUNDLE_KEY_LAYOUT_ID"
        const val BUNDLE_KEY_TITLE_ID = "BUNDLE_KEY_TITLE_ID"
        /**
         * Page opened in an external viewer when the link in the cancel layout is tapped.
         */
        const val CANCEL_LINK_URL =
          "https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid&hl=ja"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        val layoutId = arguments?.get(BUNDLE_KEY_LAYOUT_ID) as Int
        // Only a positive id is treated as a layout; otherwise the base class builds its default
        // dialog and none of the views below are touched.
        if (layoutId > 0) {
            dialog.setContentView(layoutId)
            // The transparent background and MATCH_PARENT size let the layout's own drawing fill
            // the whole window.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
              WindowManager.LayoutParams.MATCH_PARENT)
            setTitle(dialog, layoutId)
            // The same string id under BUNDLE_KEY_TITLE_ID serves as the title for the webview
            // layout and as the selector in setContent; a missing entry yields 0, which matches no
            // branch there.
            val contentId = arguments?.getInt(BUNDLE_KEY_TITLE_ID, 0) as Int
            setContent(dialog, contentId)
            dialog.findViewById<ImageView>(R.id.close_btn).setOnClickListener { _ -> dismiss() }
            return dialog
        }
        return super.onCreateDialog(savedInstanceState)
    }

    private fun setTitle(dialog: Dialog, layoutId: Int) {
        val title = dialog.findViewById<TextView>(R.id.bar_title)
        title?.let {
            // Layouts not listed here get an empty title instead of keeping the layout's own text.
            it.text = when (layoutId) {
                R.layout.fragment_menu_webview -> {
                    val id = arguments?.getInt(BUNDLE_KEY_TITLE_ID, 0) as Int
                    getString(id)
                }
                R.layout.fragment_about_cancel -> getString(R.string.about_cancel_title)
                R.layout.fragment_about_app -> getString(R.string.about_app_title)
                else -> ""
            }
        }
    }

    private fun setContent(dialog: Dialog, contentId: Int) {
        // The privacy policy and terms of use ids each load a URL built by makeUrl into the
        // WebView, about_cancel_title wires the link, and any other id leaves the content as
        // inflated.
        when (contentId) {
            R.string.menu_privacy_policy -> {
                val privacyPolicyUrl = makeUrl(R.string.privacy_policy, activity!!)
                setWebView(dialog, privacyPolicyUrl)
            }
            R.string.menu_terms_of_use -> {
                val termsOfUse = makeUrl(R.string.terms_of_use_agree_url, activity!!)
                setWebView(dialog, termsOfUse)
            }
            R.string.about_cancel_title -> setCancelLink(dialog)
        }
    }

    private fun setWebView(dialog: Dialog, url: String) {
        val webView = dialog.findViewById<WebView>(R.id.web_view)
        // LOAD_NO_CACHE makes every opening fetch the page again.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.isVerticalScrollBarEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // On a load error of the page itself the WebView is hidden and the layout's error text
            // is shown in its place; nothing retries the load. A failed image or icon of a loaded
            // page leaves it shown.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == false) return
                webView.visibility = View.GONE
                dialog.findViewById<TextView>(R.id.error_text).visibility = View.VISIBLE
            }
        }
        webView.loadUrl(url)
    }

    private fun setCancelLink(dialog: Dialog) {
        dialog.findViewById<TextView>(R.id.link)
          .setOnClickListener {
              val uri = Uri.parse(CANCEL_LINK_URL)
              val intent = Intent(Intent.ACTION_VIEW, uri)
              // activity is null once the fragment is detached, and in that case the tap does
              // nothing.
              activity?.startActivity(intent)
          }
    }
}
