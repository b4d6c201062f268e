/*
 * Drives MainActivity under Robolectric and checks the WebView setup, the push switch, and the
 * notification-permission prompt that asset JSON files steer. A test may first lay JSON over an
 * app asset, then start the activity and read back three things: the showing dialog, the last
 * permission request code, and any started intent. Request code 1001 marks the startup request
 * made when the prompt flow is off. Code 1004 marks a request from the dialog or from
 * bottom_system, and 1002 marks a request coming through the page's bridge.
 */
package com.welroto.qgysggbj.a75107xkkz

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each overlay zip goes into its own new folder, so one test can lay several files over the
     * assets without the zips clashing.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Setting the field with a null receiver works only because it is static. If the field is
     * renamed, getDeclaredField throws and every test fails here in setup.
     */
    @Before
    fun forgetCachedPushSwitch() {
        // PackFcmConfig's cache is static and outlives a test in Robolectric's sandbox.
        PackFcmConfig::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
    }

    /** Lays [json] over the app's asset [name]; call before the activity starts. */
    private fun asset(name: String, json: String) {
        val zip = File(tmp.newFolder(), "overlay.zip")
        // The entry sits under "assets/" because addAssetPath reads the zip like an APK, where
        // assets live in that folder.
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/$name"))
            it.write(json.toByteArray())
        }
        // The method is hidden, so it is reached by reflection. The tests rely on the overlay file
        // being found in place of the app's own file.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(app.assets, zip.path)
    }

    /**
     * The extra text is spliced in before the closing brace, so it must start with a comma. For
     * example, `, "interval_hours": 2` yields `{... "interval_mode": "hours" , "interval_hours":
     * 2}`.
     */
    private fun prompt(style: String = "center_activity", mode: String = "every_launch", extra: String = "") =
        asset(
            "pack_notify_permission_prompt.json",
            """{"enabled": true, "dialog_style": "$style", "interval_mode": "$mode" $extra}""",
        )

    /**
     * setup() runs create, start, postCreate, resume and visible, so a dialog shown on resume
     * already exists when this returns.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * getLatestDialog still returns a dismissed dialog, so the isShowing filter makes a dismissed
     * dialog count as no dialog.
     */
    private fun shownDialog(): AlertDialog? =
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    /**
     * The message sits in a ScrollView inside the custom panel. The casts fail if the activity
     * builds that panel differently.
     */
    private fun message(dialog: AlertDialog): CharSequence {
        val custom = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!
        return ((custom.getChildAt(0) as ScrollView).getChildAt(0) as TextView).text
    }

    /**
     * Null means no permission request was made for this activity at all.
     */
    private fun requestCode(activity: MainActivity): Int? =
        shadowOf(activity).lastRequestedPermission?.requestCode

    private fun clickGoEnable(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the click handler posted to the main thread before the test checks
        // results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun webView(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun startLoadsThePageInALockedDownWebViewWithTheBridge() {
        val activity = start().get()
        val webView = webView(activity)
        with(webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertFalse(allowFileAccess)
            assertFalse(allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        assertTrue(shadowOf(webView).getJavascriptInterface("SaasShell") is SaasShellBridge)
        assertEquals(activity.getString(R.string.pack_start_url), shadowOf(webView).lastLoadedUrl)
    }

    /**
     * The first call reads the shipped file and caches the answer. The overlay added afterwards is
     * never read, so the answer stays true.
     */
    @Test
    fun pushSwitchIsReadOncePerProcess() {
        assertTrue(PackFcmConfig.isEnabled(app))
        asset("pack_fcm_config.json", """{"enabled": false}""")
        assertTrue(PackFcmConfig.isEnabled(app))
    }

    @Test
    fun badPushFileMeansNoPromptingAtAll() {
        // A push config that fails to parse turns off both the startup request and the dialog.
        asset("pack_fcm_config.json", "{not json")
        val activity = start().get()
        assertNull(requestCode(activity))
        assertNull(shownDialog())
    }

    @Test
    fun promptFlowOffRequestsAtStartup() {
        asset("pack_notify_permission_prompt.json", """{"enabled": false, "dialog_style": "center_activity"}""")
        val activity = start().get()
        // With the flow off, the activity requests at startup with 1001 and asks for
        // POST_NOTIFICATIONS only.
        assertEquals(1001, requestCode(activity))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertNull(shownDialog())
    }

    @Test
    fun badPromptJsonTurnsTheFlowOff() {
        // Truncated JSON is treated the same as enabled false.
        asset("pack_notify_permission_prompt.json", "{\"enabled\": true,")
        val activity = start().get()
        assertNull(shownDialog())
        assertEquals(1001, requestCode(activity))
    }

    @Test
    fun resumePromptShowsTheDialogOncePerInstance() {
        // No overlay is added here, so the shipped prompt config itself must show a dialog, and it
        // must do so without requesting the permission yet.
        val controller = start()
        val dialog = shownDialog()!!
        assertNull(requestCode(controller.get()))
        assertEquals("开启通知权限", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(message(dialog).startsWith("为保证您能及时收到活动与到账等重要消息"))
        assertEquals("稍后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        assertEquals("去开启", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())

        dialog.dismiss()
        // Pausing and resuming the same instance must not show the dialog a second time.
        controller.pause().resume()
        assertNull(shownDialog())
    }

    @Test
    fun noPromptOnceGranted() {
        // Once the permission is granted, neither the dialog nor a request appears.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start().get()
        assertNull(shownDialog())
        assertNull(requestCode(activity))
    }

    @Test
    fun bottomSystemGoesStraightToTheSystemRequest() {
        prompt(style = "bottom_system")
        val activity = start().get()
        assertNull(shownDialog())
        assertEquals(1004, requestCode(activity))
    }

    @Test
    fun givenTextIsTrimmedAndBlankTextFallsBack() {
        // The title is only spaces, so it falls back to the default title. The message loses its
        // surrounding spaces.
        prompt(extra = """, "dialog_title": "   ", "dialog_message": "  Turn them on  """")
        start()
        val dialog = shownDialog()!!
        assertEquals("开启通知权限", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Turn them on", message(dialog).toString())
    }

    @Test
    fun dialogStylesShapeTheWindow() {
        val activity = start().get()
        // The center style sets the width to 86% of the screen. A 1080 px wide screen gives 928.8,
        // which truncates to 928.
        val width = (activity.resources.displayMetrics.widthPixels * 0.86f).toInt()
        assertEquals(width, shownDialog()!!.window!!.attributes.width)

        prompt(style = "bottom_faux")
        start()
        val faux = shownDialog()!!.window!!
        // bottom_faux pins the dialog to the bottom at full width and gives it a GradientDrawable
        // background.
        assertEquals(Gravity.BOTTOM, faux.attributes.gravity)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, faux.attributes.width)
        assertTrue(faux.decorView.background is android.graphics.drawable.GradientDrawable)

        prompt(style = "anything_else")
        start()
        val other = shownDialog()!!.window!!
        // An unknown style still sits at the bottom but gets no GradientDrawable.
        assertEquals(Gravity.BOTTOM, other.attributes.gravity)
        assertFalse(other.decorView.background is android.graphics.drawable.GradientDrawable)
    }

    @Test
    fun hoursModeThrottlesByIntervalHours() {
        prompt(mode = "hours", extra = """, "interval_hours": 2""")
        start()
        val first = shownDialog()!!
        first.dismiss()

        // This start falls within the 2-hour interval, so no dialog shows.
        start()
        assertNull(shownDialog())

        // This backdates last_prompt_ms by 7,200,000 ms, exactly the interval. commit() writes
        // synchronously, so the next start reads the new value.
        app.getSharedPreferences("saas_shell_notify_prompt", Context.MODE_PRIVATE).edit()
            .putLong("last_prompt_ms", System.currentTimeMillis() - 2 * 3600_000L).commit()
        start()
        assertNotSame(first, shownDialog()!!)
    }

    @Test
    fun goEnableRequestsThenOpensSettingsAfterADenial() {
        val denied = start().get()
        clickGoEnable(shownDialog()!!)
        assertEquals(1004, requestCode(denied))
        // A stored denial makes the next click open the app's notification settings instead of
        // requesting again.
        denied.onRequestPermissionsResult(1004, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))

        val settings = start().get()
        clickGoEnable(shownDialog()!!)
        assertNull(requestCode(settings))
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(settings.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // A rationale lets the system dialog show again despite the stored denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val rationale = start().get()
        clickGoEnable(shownDialog()!!)
        assertEquals(1004, requestCode(rationale))

        // A later grant overwrites the stored denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false)
        rationale.onRequestPermissionsResult(1004, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val again = start().get()
        clickGoEnable(shownDialog()!!)
        assertEquals(1004, requestCode(again))
    }

    @Test
    fun everyLaunchModePromptsAgainAfterStop() {
        val controller = start()
        val first = shownDialog()!!
        first.dismiss()
        // A full stop and restart counts as a new launch in every_launch mode.
        controller.pause().stop().restart().start().resume()
        assertNotSame(first, shownDialog()!!)
    }

    @Test
    fun otherModesDoNotPromptAgainAfterStop() {
        // In once mode, the stop and restart cycle shows nothing further.
        prompt(mode = "once")
        val controller = start()
        shownDialog()!!.dismiss()
        controller.pause().stop().restart().start().resume()
        assertNull(shownDialog())
    }

    @Test
    fun bridgeRequestsThePermissionAndHandsTheResultToThePage() {
        val activity = start().get()
        val webView = webView(activity)
        val bridge = shadowOf(webView).getJavascriptInterface("SaasShell") as SaasShellBridge
        // The page calls the bridge on a JavaScript thread.
        Thread { bridge.requestNotificationPermission() }.apply { start(); join() }
        // runOnUiThread called from another thread only posts the request, and idling the main
        // looper runs it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1002, requestCode(activity))

        // The result for 1002 goes to the bridge, which evaluates the page callback with true.
        activity.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.onNotificationPermissionResult(true)"))
    }
}
