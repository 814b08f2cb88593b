package com.meldenor.stream.core.chat;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_kick_badge_bot = 2131034219;
        public static int ic_kick_badge_broadcaster = 2131034220;
        public static int ic_kick_badge_founder = 2131034221;
        public static int ic_kick_badge_moderator = 2131034222;
        public static int ic_kick_badge_og = 2131034223;
        public static int ic_kick_badge_sidekick = 2131034224;
        public static int ic_kick_badge_sub_gifter = 2131034225;
        public static int ic_kick_badge_subscriber = 2131034226;
        public static int ic_kick_badge_verified = 2131034227;
        public static int ic_kick_badge_vip = 2131034228;

        private drawable() {}
    }
}
