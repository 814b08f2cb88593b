package com.meldenor.bro;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131034229;
        public static int ic_launcher_foreground = 2131034230;
        public static int ic_launcher_monochrome = 2131034231;
        public static int ic_notification_exit = 2131034232;
        public static int ic_stat_audio = 2131034237;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131492867;
        public static int audio_source_notification_text = 2131492868;
        public static int background_chat_channel_name = 2131492869;
        public static int background_chat_notification_text = 2131492870;
        public static int notification_action_exit = 2131493005;
        private string() {}
    }

    public static final class style {
        public static int Theme_MeldeNorBro = 2131558446;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;
        private xml() {}
    }
}
