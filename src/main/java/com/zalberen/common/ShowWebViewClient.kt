package com.zalberen.common

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps the merchant page's own links inside the app's web view. */
class ShowWebViewClient : WebViewClient() {
    /**
     * Returning false lets the web view load every link itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false
}
