package com.meldenor.bro.chat

/**
 * Pure combiner for the TTS may-run predicate: TTS may run unless
 * [requirePlatformOff] is set, and then only if [liveMayRun] is true or
 * [lastDecision] is `true` (a `null` counts as `false`).
 */
internal suspend fun combineTtsMayRun(
    liveMayRun: Boolean,
    lastDecision: Boolean?,
    requirePlatformOff: Boolean,
): Boolean = !requirePlatformOff && (liveMayRun || lastDecision == true)
