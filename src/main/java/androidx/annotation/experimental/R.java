package androidx.annotation.experimental;

public final class R {

    public static final class drawable {
        public static final int banner = 2130771968;
        public static final int icon = 2130771969;
    }

    public static final class string {
        public static final int exo_download_completed = 2130837504;
        public static final int exo_download_description = 2130837505;
        public static final int exo_download_downloading = 2130837506;
        public static final int exo_download_failed = 2130837507;
        public static final int exo_download_notification_channel_name = 2130837508;
        public static final int exo_download_paused = 2130837509;
        public static final int exo_download_paused_for_network = 2130837510;
        public static final int exo_download_paused_for_wifi = 2130837511;
        public static final int exo_download_removing = 2130837512;
    }
}
