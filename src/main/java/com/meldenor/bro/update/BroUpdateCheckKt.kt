@file:JvmName("BroUpdateCheckKt")

package com.meldenor.bro.update

/** True when [versionName] carries the `-test+` marker of a diagnostic build. */
fun isDiagnosticVersionName(versionName: String): Boolean = versionName.contains("-test+")

// A manifest's `versionName` is a server-supplied, untrusted string. Strip it down to a
// conservative "looks like a version name" allowlist (ASCII letters and digits, '.', '+', '-')
// so a crafted manifest can't smuggle control characters or arbitrary text into the UI.
private const val MAX_VERSION_NAME_CHARS = 32

/**
 * Keeps ASCII letters and digits plus '.', '+', '-' (&& binds before ||), then caps at 32 chars;
 * e.g. " 1.2é\n" becomes "1.2".
 */
fun sanitizeVersionName(raw: String): String =
    raw.trim()
        .filter { it.isLetterOrDigit() && it.code < 0x80 || it in ".+-" }
        .take(MAX_VERSION_NAME_CHARS)
