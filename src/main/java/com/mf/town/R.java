package com.mf.town;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {
        }

        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;
        public static int ic_launcher_background = 2131558402;
        public static int ic_launcher_foreground = 2131558403;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755151;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755178;
        public static int com_google_firebase_crashlytics_version_control_info = 2131755179;
        public static int default_web_client_id = 2131755222;
        public static int game_view_content_description = 2131755232;
        public static int gcm_defaultSenderId = 2131755233;
        public static int google_api_key = 2131755234;
        public static int google_app_id = 2131755235;
        public static int google_crash_reporting_api_key = 2131755236;
        public static int google_storage_bucket = 2131755237;
        public static int project_id = 2131755323;
    }
}
