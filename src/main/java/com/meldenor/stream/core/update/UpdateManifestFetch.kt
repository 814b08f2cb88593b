package com.meldenor.stream.core.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

// Upper bound on the manifest body read.
private const val MAX_MANIFEST_BYTES = 64L * 1024

/**
 * Fetches and parses the update manifest at [url] on [Dispatchers.IO]. Returns null when the
 * server can't be reached, answers with a non-2xx code, or the body isn't a manifest.
 */
suspend fun fetchUpdateManifest(client: OkHttpClient, url: String): UpdateManifest? =
    withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) parseUpdateManifest(response.peekBody(MAX_MANIFEST_BYTES).string()) else null
            }
        }.getOrNull()
    }

/** The manifest in [json], or null when it isn't an object with an integer `versionCode`. */
internal fun parseUpdateManifest(json: String): UpdateManifest? {
    val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
    val versionCode = root.opt("versionCode") as? Int ?: return null
    return UpdateManifest(
        versionName = root.optString("versionName"),
        versionCode = versionCode,
        buildEpoch = root.optLong("buildEpoch", 0L),
    )
}

/**
 * True when [manifest] names a newer build than the running one: a higher version code, or the
 * same code built later (a higher build epoch).
 */
fun isUpdateAvailable(currentVersionCode: Int, currentBuildEpoch: Long, manifest: UpdateManifest): Boolean =
    manifest.versionCode > currentVersionCode ||
        manifest.versionCode == currentVersionCode && manifest.buildEpoch > currentBuildEpoch
