package com.meldenor.stream.core.platformlogos;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_platform_kick = 2131034233;
        public static int ic_platform_rumble = 2131034234;
        public static int ic_platform_twitch = 2131034235;
        public static int ic_platform_youtube = 2131034236;

        private drawable() {}
    }
}
