package com.meldenor.stream.core.devicestats;

public final class R {
    private R() {}
}
