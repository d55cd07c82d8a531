/*
 * Shows a web page in a full-size WebView built in code, loading the URL passed in through
 * newInstance. Page navigation is intercepted: URLs containing "pdf" are handed to
 * ActionUtils.actionView, and every other URL is reloaded in the same WebView, switched to https
 * when needed.
 */
package ru.taltavia.faktura.multibank.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import ru.taltavia.faktura.multibank.R
import ru.taltavia.faktura.multibank.util.ActionUtils
import ru.taltavia.faktura.multibank.util.AndroidBug5497Workaround

/**
 * Фрагмент работы с WebView
 */
class DpLoanWebViewFragment : WebViewFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layoutListener = AndroidBug5497Workaround.createLayoutListener(activity)
        webView = WebView(context)
        webView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClientWithRedirect()
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = WebChromeClient()
        // Without arguments no URL is loaded and a blank WebView is returned.
        if (arguments != null) {
            val url = arguments!!.getString("w_url")
            webView.loadUrl(url, null)
        }
        return webView
    }

    override fun setTitle() {
        setTitle(R.string.zolotaya_korona)
    }

    inner class WebViewClientWithRedirect : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Matches "pdf" anywhere in the lowercased URL, so both "a.PDF" and "/pdf/view" take
            // this branch.
            return if (url.lowercase().contains(PDF_FILE)) {
                ActionUtils.actionView(activity, url)
                true
            } else {
                val httpsUrl = if (!url.contains("https")) {
                    url.replace("http", "https")
                } else {
                    url
                }
                view.loadUrl(httpsUrl)
                // Returning true tells the WebView this client has handled the navigation itself.
                true
            }
        }
    }

    companion object {
        private const val PDF_FILE = "pdf"

        @JvmStatic
        fun newInstance(url: String): DpLoanWebViewFragment {
            val dpLoanWebViewFragment = DpLoanWebViewFragment()
            val args = Bundle()
            // This key must match the one read in onCreateView.
            args.putString("w_url", url)
            dpLoanWebViewFragment.arguments = args
            return dpLoanWebViewFragment
        }
    }
}
