package com.meldenor.bro.preview

/** Outcome of adding a stream: added, refused at the cap, or refused with a message. */
sealed interface AddOutcome {
    data object Added : AddOutcome

    data object AtCap : AddOutcome

    data class Error(val message: String) : AddOutcome
}
