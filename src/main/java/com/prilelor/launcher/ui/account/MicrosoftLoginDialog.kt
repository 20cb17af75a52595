/*
 * Shows the login page full-screen in a WebView and watches its navigations for the redirect
 * address. When a navigation starts with REDIRECT_URI the dialog closes, and onCode is called only
 * if the redirect carries a code query parameter; every other address is left for the WebView to
 * load.
 */
package com.prilelor.launcher.ui.account

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import com.prilelor.launcher.R
import com.prilelor.launcher.core.MicrosoftAuth

/**
 * 微软登录对话框：WebView 打开微软登录页，跳转到回调地址时取出授权码交给 onCode
 */
class MicrosoftLoginDialog(context: Context, private val onCode: (String) -> Unit) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_microsoft_login)
        val webView = findViewById<WebView>(R.id.webView)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        findViewById<Button>(R.id.cancelBtn).setOnClickListener { dismiss() }

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Returning false lets the WebView load every address that is not the redirect.
                if (!url.toString().startsWith(MicrosoftAuth.REDIRECT_URI)) return false
                // The redirect carries either a code or an error; both end the dialog.
                dismiss()
                // With no code parameter onCode is never called, so the caller hears nothing and
                // only sees the dialog close.
                url.getQueryParameter("code")?.let(onCode)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Hidden after the first page finishes and never shown again for later pages.
                progressBar.visibility = View.GONE
            }
        }
        webView.loadUrl(MicrosoftAuth.LOGIN_URL)
    }

    override fun show() {
        super.show()
        // Stretches the dialog's window to full screen each time it is shown.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
