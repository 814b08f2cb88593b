package com.meldenor.bro.update

import com.meldenor.stream.core.update.fetchUpdateManifest
import com.meldenor.stream.core.update.isUpdateAvailable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Compares this build against the published update manifest, fetched over HTTPS with the shared
 * `fetchUpdateManifest`, and returns a [BroUpdateCheck] value for the caller to surface.
 */
class BroUpdateChecker(private val client: OkHttpClient, private val manifestUrl: String = BRO_MANIFEST_URL) {
    init {
        require(manifestUrl.startsWith("https://")) { "The update manifest must be fetched over HTTPS." }
    }

    suspend fun check(currentVersionCode: Int, currentBuildEpoch: Long = 0L): BroUpdateCheck {
        // A null manifest (server unreachable or file unreadable) becomes Failed, not an
        // exception.
        val manifest =
            fetchUpdateManifest(client, manifestUrl)
                ?: return BroUpdateCheck.Failed(
                    "couldn't reach the download server, or its version file wasn't readable.",
                )
        // Only the displayed name is sanitized; the comparison uses the raw manifest, so a blank
        // name still gives the right outcome.
        val name = sanitizeVersionName(manifest.versionName)
        return if (isUpdateAvailable(currentVersionCode, currentBuildEpoch, manifest)) {
            BroUpdateCheck.Available(name)
        } else {
            BroUpdateCheck.UpToDate(name)
        }
    }

    /**
     * With redirects off, the HTTPS check on manifestUrl covers the only URL requested.
     */
    companion object {
        /** The published update manifest's URL. */
        const val BRO_MANIFEST_URL = "https://downloads.example/dl/bro-manifest.json"

        /** A client with a 15-second call timeout that doesn't follow redirects. */
        fun newClient(): OkHttpClient =
            OkHttpClient.Builder()
                .callTimeout(15, TimeUnit.SECONDS)
                .followSslRedirects(false)
                .followRedirects(false)
                .build()
    }
}
