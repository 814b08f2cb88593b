package com.meldenor.bro.preview

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Flags main-frame load failures on the embed and, when the renderer dies,
 * drops the dead WebView and bumps the reload token.
 */
class YouTubeEmbedWebViewClient(
    private val failedState: MutableState<Boolean>,
    private val webViewState: MutableState<WebView?>,
    private val reloadTokenState: MutableIntState,
) : WebViewClient() {
    // Main-frame navigations are cancelled so the embed stays on its page.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.isForMainFrame

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) failedState.value = true
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        // Only 4xx and 5xx main-frame responses count. Subresource errors never fail the embed.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) {
            failedState.value = true
        }
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        // This identity check clears the state only if it still holds this dead view, not a newer
        // replacement.
        if (webViewState.value === view) {
            webViewState.value = null
        }
        reloadTokenState.intValue = reloadTokenState.intValue + 1
        // Returning true tells WebView the crash was handled, so the app process is not killed.
        // The bumped token signals that a reload is needed.
        return true
    }
}
