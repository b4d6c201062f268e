/*
 * Reads the enabled flag from a JSON asset once per process and caches it; a missing asset, bad
 * JSON or absent key yields false, which is cached too.
 */
package com.welroto.qgysggbj.a75107xkkz

import android.content.Context

import org.json.JSONObject

/**
 * 是否启用 FCM 推送：读取 assets/pack_fcm_config.json 中的 enabled，结果缓存。
 */
internal object PackFcmConfig {
    private const val ASSET_NAME = "pack_fcm_config.json"

    /**
     * Volatile so other threads see the stored value; a race on first use only reads the asset
     * twice.
     */
    @Volatile
    private var cached: Boolean? = null

    fun isEnabled(ctx: Context): Boolean {
        cached?.let { return it }
        val v = try {
            val txt = ctx.assets.open(ASSET_NAME).use { stream ->
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
            JSONObject(txt).optBoolean("enabled", false)
        } catch (e: Exception) {
            false
        }
        cached = v
        return v
    }
}
