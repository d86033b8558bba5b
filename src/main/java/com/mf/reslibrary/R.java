package com.mf.reslibrary;

public final class R {
    private R() {}

    public static final class id {
        private id() {
        }

        public static int dialog_agree_button = 2131231120;
        public static int dialog_all_protocol = 2131231121;
        public static int dialog_button_lin = 2131231123;
        public static int dialog_children_button = 2131231124;
        public static int dialog_disagree_button = 2131231125;
        public static int dialog_message = 2131231126;
        public static int dialog_privacy_button = 2131231127;
        public static int dialog_title = 2131231128;
        public static int dialog_user_button = 2131231129;
        public static int mf_autotest_btn = 2131231291;
        public static int mf_autotest_et = 2131231292;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_splash = 2131427356;
        public static int dialog_ad_time_out = 2131427473;
        public static int dialog_agreement = 2131427474;
    }

    public static final class string {
        private string() {
        }

        public static int agreement_child = 2131755041;
        public static int agreement_dialog_content = 2131755042;
        public static int agreement_dialog_deny_button = 2131755043;
        public static int agreement_dialog_ok_button = 2131755044;
        public static int agreement_dialog_title = 2131755045;
        public static int agreement_privacy = 2131755046;
        public static int agreement_user = 2131755047;
        public static int play_game_app_id = 2131755321;
    }

    public static final class style {
        private style() {
        }

        public static int BaseUnityTheme = 2131820770;
        public static int CommonDialogStyle = 2131820774;
        public static int UnityThemeSelector = 2131821071;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131951621;
    }
}
