package com.meldenor.stream.core.settingsbackup;

public final class R {
    private R() {}
}
