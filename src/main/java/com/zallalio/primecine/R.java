package com.zallalio.primecine;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034219;
        public static int purple_200 = 2131035055;
        public static int purple_500 = 2131035056;
        public static int purple_700 = 2131035057;
        public static int teal_200 = 2131035070;
        public static int teal_700 = 2131035071;
        public static int white = 2131035074;

        private color() {
        }
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
    }

    public static final class id {
        public static int dismissOverlay = 2131230887;
        public static int fabMain = 2131230915;
        public static int fabReload = 2131230916;
        public static int main = 2131230980;
        public static int myWeb = 2131231039;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_main2 = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755078;
        public static int google_api_key = 2131755079;
        public static int google_app_id = 2131755080;
        public static int google_crash_reporting_api_key = 2131755081;
        public static int google_storage_bucket = 2131755082;
        public static int project_id = 2131755198;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Bracopa = 2131821157;
        public static int Theme_Bracopa_Splash = 2131821158;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
