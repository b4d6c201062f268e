package com.welroto.qgysggbj.a75107xkkz

import android.content.DialogInterface
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app the way its host does, here through Robolectric (create, start, resume), and
 * prints what a user would see. Not a test: a plain `mvn test` skips it; run it with
 * `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This cast holds only while the WebView is the first child of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        if (shadowOf(webView).getJavascriptInterface("SaasShell") != null) {
            println("JavaScript bridge: SaasShell")
        }
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null) {
            println("Permission request: ${request.requestedPermissions.joinToString()} (code ${request.requestCode})")
        }
        // When no dialog was shown, it returns after printing only the page and permission lines.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
        val custom = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!
        // The message TextView sits inside a ScrollView in the dialog's custom view, so these
        // casts follow that nesting.
        val message = ((custom.getChildAt(0) as ScrollView).getChildAt(0) as TextView).text
        println("Dialog: $title")
        println("  $message")
        println("  [${dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text}]" +
            " [${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}]")
    }
}
