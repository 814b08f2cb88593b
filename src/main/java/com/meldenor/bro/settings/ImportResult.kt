/*
 * Pairs a summary string with a flag that is true if any import phase failed.
 */
package com.meldenor.bro.settings

data class ImportResult(val summary: String, val anyPhaseFailed: Boolean)
