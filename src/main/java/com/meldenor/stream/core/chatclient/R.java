package com.meldenor.stream.core.chatclient;

public final class R {
    private R() {}
}
