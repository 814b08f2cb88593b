package com.meldenor.stream.core.update

/**
 * The published update manifest: a JSON object `{"versionName": "0.1.400", "versionCode": 29773300,
 * "buildEpoch": 1786400000}`. [buildEpoch] is optional and reads as 0 when absent.
 */
data class UpdateManifest(
    val versionName: String,
    val versionCode: Int,
    val buildEpoch: Long,
)
