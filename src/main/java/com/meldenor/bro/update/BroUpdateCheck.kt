package com.meldenor.bro.update

/**
 * The outcome of an update check. Every outcome — including "you're up to date" and "the check
 * failed" — is returned as a value for the caller to surface.
 */
sealed interface BroUpdateCheck {
    /** A newer build is published — offer to install it. */
    data class Available(val versionName: String) : BroUpdateCheck

    /** Already on the latest build (or newer) — nothing to do. [publishedVersionName] may be blank after sanitizing. */
    data class UpToDate(val publishedVersionName: String) : BroUpdateCheck

    /** The check itself couldn't complete (timeout, network or manifest error). [reason] is a short, display-ready sentence. */
    data class Failed(val reason: String) : BroUpdateCheck
}
