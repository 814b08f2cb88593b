/*
 * Categories under which a failed Rumble chat fetch can be classified.
 */
package com.meldenor.stream.core.chat

enum class RumbleFailureKind { CREDENTIAL, HTTP, TOO_LARGE, NETWORK, UNKNOWN }
