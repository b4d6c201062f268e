/*
 * Hosts one full-screen WebView that loads the start URL from string resources and exposes a
 * SaasShellBridge to page scripts as "SaasShell". Notification permission is asked for in one of
 * two ways: directly in onCreate when push is on but the prompt flow is off, or through
 * NotifyPermissionPromptHelper on each resume. The notifyPromptShownThisInstance flag ties the
 * lifecycle together: onCreate clears it, the helper's callback sets it, and onStop may clear it
 * again. Permission results go to the helper, and also to the bridge when the request code is the
 * bridge's.
 */
package com.welroto.qgysggbj.a75107xkkz

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * While true, maybeShowPromptOnResume returns without prompting, so repeated resumes of one
     * instance do not re-prompt; it is set only by the callback passed in onResume.
     */
    private var notifyPromptShownThisInstance = false
    private lateinit var shellBridge: SaasShellBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        notifyPromptShownThisInstance = false

        // When the helper's prompt flow is enabled it owns the request, so this direct request is
        // skipped to avoid asking twice; the runtime POST_NOTIFICATIONS permission exists only
        // from API 33.
        if (PackFcmConfig.isEnabled(this) &&
            !NotifyPermissionPromptHelper.isPromptFlowEnabled(this) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_POST_NOTIFICATIONS
            )
        }

        val webView = WebView(this)
        setContentView(webView)

        // Scripts and DOM storage are on for the page, while file and content URLs are blocked and
        // an HTTPS page may not load HTTP subresources; media may autoplay without a tap.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = false
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        shellBridge = SaasShellBridge(this, webView)
        webView.addJavascriptInterface(shellBridge, "SaasShell")

        // Setting any WebViewClient makes links open inside this WebView instead of being handed
        // to another app.
        webView.webViewClient = ShellWebViewClient()
        webView.loadUrl(getString(R.string.pack_start_url))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper returns early for request codes other than its own, so every result can be
        // forwarded here.
        NotifyPermissionPromptHelper.onRequestPermissionsResult(this, requestCode, grantResults)
        if (requestCode == SaasShellBridge.REQ_NOTIFICATION_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as denied.
            val granted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            shellBridge.onNotificationPermissionResult(granted)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!PackFcmConfig.isEnabled(this)) return
        // The callback runs just before the helper shows a dialog or launches a request, so this
        // instance is marked even if the user dismisses it.
        NotifyPermissionPromptHelper.maybeShowPromptOnResume(
            this,
            notifyPromptShownThisInstance
        ) {
            notifyPromptShownThisInstance = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Only in every_launch mode with permission still missing; clearing the flag lets the
        // prompt return the next time this activity resumes.
        if (NotifyPermissionPromptHelper.shouldResetPromptShownAfterStop(this)) {
            notifyPromptShownThisInstance = false
        }
    }

    companion object {
        /**
         * Code for the direct request in onCreate; it differs from the helper's 1004, so the
         * helper ignores its result.
         */
        private const val REQ_POST_NOTIFICATIONS = 1001
    }

    private class ShellWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
        }
    }
}
