package com.welroto.qgysggbj.a75107xkkz

import android.Manifest
import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.app.ActivityCompat

/**
 * The page's "SaasShell" bridge. The page asks for the notification permission through it, and
 * MainActivity hands the result of request 1002 back so the page hears the answer.
 */
class SaasShellBridge(private val activity: Activity, private val webView: WebView) {

    /** Called by the page on a JavaScript thread, so the request is made on the UI thread. */
    @JavascriptInterface
    fun requestNotificationPermission() {
        // The page calls this on a JavaScript thread, so the request is posted to the UI thread.
        // The answer comes back to the activity, not here.
        activity.runOnUiThread {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_NOTIFICATION_PERMISSION
            )
        }
    }

    /** Calls the page's window.onNotificationPermissionResult(granted) where the page defines it. */
    fun onNotificationPermissionResult(granted: Boolean) {
        // The type check keeps a page without the handler from raising a script error. $granted is
        // written into the script as the literal true or false, and the result is ignored.
        webView.evaluateJavascript(
            "if (typeof window.onNotificationPermissionResult === 'function') " +
                "window.onNotificationPermissionResult($granted);",
            null
        )
    }

    companion object {
        /**
         * MainActivity routes results with this code back through onNotificationPermissionResult.
         * It must stay distinct from the activity's own codes 1001 and 1004.
         */
        const val REQ_NOTIFICATION_PERMISSION = 1002
    }
}
