package com.meldenor.bro.settings

/**
 * An open-source library with its license and project URL.
 */
internal data class OssLibrary(
    val name: String,
    val license: String,
    val url: String,
)
