/*
 * Decides whether and how to ask for notification permission when the activity resumes, driven by
 * a JSON asset and by SharedPreferences state. maybeShowPromptOnResume checks the push config, the
 * asset's enabled flag, the per-instance flag, the current grant and, in "hours" mode, the time
 * since the last prompt. It then either goes straight to the system request or shows an
 * AlertDialog whose positive button does the same. launchSystemNotificationPermission chooses
 * between a runtime request and the app's notification settings, using the rationale flag plus a
 * denial flag that onRequestPermissionsResult writes. The asset is read again on every call, with
 * no caching.
 */
package com.welroto.qgysggbj.a75107xkkz

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import org.json.JSONObject

/**
 * 启动时的通知权限引导弹窗。逻辑：
 * - 已允许通知 → 跳过不弹；hours 模式下弹出时记录 lastPrompt，用于间隔判断；
 *   「去开启」时：系统仍会给出说明或此前未拒绝过时请求系统权限，否则直接进通知设置。
 * - onStop 时若为 every_launch 模式且仍未授权，重置本实例的已弹标记。
 */
internal object NotifyPermissionPromptHelper {

    /**
     * Parsed asset. dialogStyle "bottom_system" skips the dialog, "center_activity" and
     * "bottom_faux" style it, and other values get a plain bottom sheet; intervalMode "hours"
     * rate-limits, "every_launch" resets after stop, and other values do neither.
     */
    data class Cfg(
        val enabled: Boolean,
        val dialogStyle: String,
        val intervalMode: String,
        val intervalHours: Int,
        val title: String,
        val message: String,
    )

    private const val PREFS = "saas_shell_notify_prompt"
    private const val KEY_LAST_PROMPT_MS = "last_prompt_ms"
    /**
     * True after the helper's last request was denied, false after it was granted; absent means no
     * request has been recorded.
     */
    private const val KEY_DENIED_ONCE = "post_notif_denied_once"
    private const val DEFAULT_TITLE = "开启通知权限"
    private const val DEFAULT_MSG =
        "为保证您能及时收到活动与到账等重要消息，请允许通知权限。若您曾选择拒绝，关闭应用后再次打开时将再次提示您开启。"

    private const val ASSET_NAME = "pack_notify_permission_prompt.json"

    const val REQ_NOTIFY_PERMISSION = 1004

    /**
     * A missing asset or malformed JSON yields a disabled config; missing keys take defaults,
     * blank title or message fall back to the built-in text, and interval_hours of 0 or less
     * becomes 1.
     */
    private fun loadConfig(ctx: Context): Cfg {
        return try {
            val txt = ctx.assets.open(ASSET_NAME).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val o = JSONObject(txt)
            val enabled = o.optBoolean("enabled", false)
            val dialogStyle = o.optString("dialog_style", "bottom_system")
            val intervalMode = o.optString("interval_mode", "every_launch")
            val intervalHours = o.optInt("interval_hours", 24).coerceAtLeast(1)
            val title = o.optString("dialog_title", "").trim()
            val message = o.optString("dialog_message", "").trim()
            Cfg(
                enabled = enabled,
                dialogStyle = dialogStyle,
                intervalMode = intervalMode,
                intervalHours = intervalHours,
                title = if (title.isEmpty()) DEFAULT_TITLE else title,
                message = if (message.isEmpty()) DEFAULT_MSG else message,
            )
        } catch (e: Exception) {
            Cfg(
                enabled = false,
                dialogStyle = "bottom_system",
                intervalMode = "every_launch",
                intervalHours = 24,
                title = DEFAULT_TITLE,
                message = DEFAULT_MSG,
            )
        }
    }

    /**
     * Below API 33 there is no runtime permission, so the app-level notification switch stands in
     * for the grant.
     */
    private fun notificationsGranted(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }

    /**
     * Example: intervalHours 24 gives 86,400,000 ms; with nothing stored, last is 0, so the first
     * prompt passes. If the clock is set back before the stored time, the difference is negative
     * and the prompt waits.
     */
    private fun intervalAllows(activity: AppCompatActivity, cfg: Cfg): Boolean {
        if (cfg.intervalMode != "hours") return true
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = sp.getLong(KEY_LAST_PROMPT_MS, 0L)
        val intervalMs = cfg.intervalHours.coerceAtLeast(1) * 3600_000L
        return System.currentTimeMillis() - last >= intervalMs
    }

    /**
     * Called when a prompt is actually shown (system request launched or dialog displayed), so the
     * interval counts from then.
     */
    private fun recordHoursPromptIfNeeded(activity: AppCompatActivity, cfg: Cfg) {
        if (cfg.intervalMode != "hours") return
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_PROMPT_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * True only for an enabled every_launch config while notifications are still not granted.
     */
    fun shouldResetPromptShownAfterStop(ctx: Context): Boolean {
        val cfg = loadConfig(ctx)
        if (!cfg.enabled || cfg.intervalMode != "every_launch") return false
        return !notificationsGranted(ctx)
    }

    /**
     * Both the push config and the asset must be enabled; MainActivity uses this to skip its own
     * direct request.
     */
    fun isPromptFlowEnabled(ctx: Context): Boolean {
        if (!PackFcmConfig.isEnabled(ctx)) return false
        return loadConfig(ctx).enabled
    }

    fun maybeShowPromptOnResume(
        activity: AppCompatActivity,
        shownThisInstance: Boolean,
        markConsumedThisInstance: () -> Unit,
    ) {
        if (!PackFcmConfig.isEnabled(activity)) return
        val cfg = loadConfig(activity)
        // Cheap checks come first; the grant and interval checks follow, and any failing one means
        // no prompt and no mark.
        if (!cfg.enabled || shownThisInstance) return

        if (notificationsGranted(activity)) return
        if (!intervalAllows(activity, cfg)) return

        // The instance is marked before the prompt appears, so cancelling it does not bring it
        // back on the next resume.
        markConsumedThisInstance()
        if (cfg.dialogStyle == "bottom_system") {
            recordHoursPromptIfNeeded(activity, cfg)
            launchSystemNotificationPermission(activity)
            return
        }
        showDialog(activity, cfg)
    }

    /**
     * On API 33+ a request is made when the rationale flag is true (denied before but still
     * askable) or no denial is stored; example: deniedOnce true and rationale false, which usually
     * follows a permanent denial, opens settings instead. Below API 33 it always opens settings.
     */
    private fun launchSystemNotificationPermission(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val deniedOnce = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_DENIED_ONCE, false)
            val canRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            if (canRequest || !deniedOnce) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_NOTIFY_PERMISSION,
                )
                return
            }
        }
        openAppNotificationSettings(activity)
    }

    /**
     * Records only results of the helper's own request code; an empty result is stored as a
     * denial.
     */
    fun onRequestPermissionsResult(activity: AppCompatActivity, requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQ_NOTIFY_PERMISSION) return
        val granted =
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_DENIED_ONCE, !granted)
            .apply()
    }

    /**
     * The message sits in a ScrollView so long text scrolls; the negative button has no listener
     * and just dismisses.
     */
    private fun showDialog(activity: AppCompatActivity, cfg: Cfg) {
        val sv = ScrollView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            )
        }
        val tv = TextView(activity).apply {
            text = cfg.message
            textSize = 15f
            setTextColor(Color.parseColor("#CC000000"))
            setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 4))
        }
        sv.addView(tv)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(cfg.title)
        builder.setView(sv)
        builder.setNegativeButton("稍后再说", null)
        builder.setPositiveButton("去开启", DialogInterface.OnClickListener { _, _ ->
            onPositive(activity)
        })
        val dialog = builder.create()
        // Recording in the show listener stamps the interval only once the dialog is really on
        // screen, and window styling needs the created window.
        dialog.setOnShowListener {
            recordHoursPromptIfNeeded(activity, cfg)
            applyDialogStyle(dialog, activity, cfg.dialogStyle)
        }
        dialog.show()
    }

    private fun applyDialogStyle(dialog: AlertDialog, activity: AppCompatActivity, style: String) {
        // With no window the dialog keeps its default look.
        val w = dialog.window ?: return
        when (style) {
            "center_activity" -> {
                // Example: a 1080 px wide screen gives 928 px (1080 × 0.86 = 928.8, truncated).
                val width = (activity.resources.displayMetrics.widthPixels * 0.86f).toInt()
                w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            }
            "bottom_faux" -> {
                w.setGravity(Gravity.BOTTOM)
                w.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                )
                w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val pad = dp(activity, 12)
                val bg = GradientDrawable().apply {
                    // Radii come as x/y pairs for top-left, top-right, bottom-right and
                    // bottom-left, so only the top corners are rounded.
                    cornerRadii = floatArrayOf(
                        dp(activity, 16).toFloat(),
                        dp(activity, 16).toFloat(),
                        dp(activity, 16).toFloat(),
                        dp(activity, 16).toFloat(),
                        0f, 0f, 0f, 0f,
                    )
                    setColor(Color.WHITE)
                }
                w.decorView.apply {
                    setPadding(pad, 0, pad, pad)
                    background = bg
                }
            }
            else -> {
                w.setGravity(Gravity.BOTTOM)
                w.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                )
                w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    /**
     * Truncates toward zero; example: density 2.75 turns 20 into 55.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density).toInt()

    private fun onPositive(activity: AppCompatActivity) {
        launchSystemNotificationPermission(activity)
    }

    private fun openAppNotificationSettings(activity: AppCompatActivity) {
        // From API 26 this opens the app's notification page; earlier versions open the general
        // app details screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
            }
        }
        activity.startActivity(intent)
    }
}
