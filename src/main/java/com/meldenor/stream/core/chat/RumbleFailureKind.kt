package com.meldenor.stream.core.chat

enum class RumbleFailureKind { CREDENTIAL, UNKNOWN }
