package com.meldenor.bro.update

/**
 * Where the update-check flow is, distinct from its [BroUpdateCheck] outcome.
 */
sealed interface BroUpdateCheckState {
    /** No check has run yet. */
    data object Idle : BroUpdateCheckState

    /** A check is in flight. */
    data object Checking : BroUpdateCheckState

    /** A check has completed with [result]. */
    data class Done(val result: BroUpdateCheck) : BroUpdateCheckState
}
