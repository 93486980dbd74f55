package com.calvenix.app;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background = 2131099721;

        private color() {
        }
    }

    public static final class drawable {

        public static int ic_launcher_background = 2131230916;

        public static int ic_launcher_foreground = 2131230917;

        public static int splash = 2131230931;

        private drawable() {
        }
    }

    public static final class font {

        public static int space_grotesk = 2131296256;

        private font() {
        }
    }

    public static final class id {

        public static int notification_icon = 2131361985;

        public static int notification_text = 2131361988;

        public static int notification_title = 2131361989;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_main = 2131558428;

        public static int custom_notification_layout = 2131558430;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131623936;

        public static int ic_launcher_background = 2131623937;

        public static int ic_launcher_foreground = 2131623938;

        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int ic_eye_hidden = 2131755010;

        public static int ic_eye_visible = 2131755011;

        public static int ic_locker = 2131755012;

        public static int nav_contacts = 2131755013;

        public static int nav_control = 2131755014;

        public static int nav_securebox = 2131755015;

        public static int nav_settings = 2131755016;

        public static int nav_tickets = 2131755017;

        public static int snd_01china1 = 2131755018;

        public static int snd_01countdown = 2131755019;

        public static int snd_02musicpiano = 2131755020;

        public static int snd_02newmessage = 2131755021;

        public static int snd_03blabla = 2131755022;

        public static int snd_03phoneringtone1 = 2131755023;

        public static int snd_04newmessage2 = 2131755024;

        public static int snd_04ringtone4 = 2131755025;

        public static int snd_05msgreceive = 2131755026;

        public static int snd_05telephonerotary = 2131755027;

        public static int snd_06office_ring = 2131755028;

        public static int snd_06taskcomplete = 2131755029;

        public static int snd_07asian = 2131755030;

        public static int snd_07dream = 2131755031;

        public static int snd_08subwaytrain = 2131755032;

        public static int snd_09softbell = 2131755033;

        public static int snd_10gamesuccesseffect = 2131755034;

        public static int snd_11dogbarking = 2131755035;

        public static int snd_12dogbark = 2131755036;

        public static int snd_13donkey1 = 2131755037;

        public static int snd_14horse1 = 2131755038;

        public static int snd_15horse2 = 2131755039;

        public static int snd_20irishpennywhistlemusicalloop = 2131755040;

        public static int snd_31sendmessage = 2131755041;

        public static int snd_32sendmessage = 2131755042;

        public static int snd_call_busy = 2131755043;

        public static int snd_call_connecting = 2131755044;

        public static int snd_call_end = 2131755045;

        public static int snd_call_fail = 2131755046;

        public static int snd_call_ringback = 2131755047;

        public static int wifi_1680041 = 2131755048;

        public static int calvenix_icon_512 = 2131755049;

        public static int calvenix_logo = 2131755050;

        public static int calvenix_logo_small_icon_use_on_dark = 2131755051;

        private raw() {
        }
    }

    public static final class string {

        public static int app_name = 2131820572;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820582;

        public static int custom_url_scheme = 2131820602;

        public static int default_web_client_id = 2131820606;

        public static int firebase_database_url = 2131820669;

        public static int gcm_defaultSenderId = 2131820670;

        public static int google_api_key = 2131820674;

        public static int google_app_id = 2131820675;

        public static int google_crash_reporting_api_key = 2131820676;

        public static int google_storage_bucket = 2131820677;

        public static int package_name = 2131820740;

        public static int project_id = 2131820741;

        public static int title_activity_main = 2131820750;

        public static int done = 2131820751;

        private string() {
        }
    }

    public static final class style {

        public static int SplashTheme = 2131886303;

        private style() {
        }
    }

    public static final class xml {

        public static int file_paths = 2132017152;

        private xml() {
        }
    }
}
