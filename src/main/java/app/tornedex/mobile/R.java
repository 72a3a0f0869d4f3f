package app.tornedex.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int tornedex_primary = 2131034169;
        public static int ic_launcher_background = 2131034180;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_launcher_monochrome = 2131165302;
        public static int ic_launcher_round_background = 2131165303;
        public static int ic_stat_tornedex = 2131165304;
        public static int splash = 2131165319;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
        public static int custom_url_scheme = 2131623990;
        public static int field_note_recording_channel = 2131623992;
        public static int field_note_recording_channel_description = 2131623993;
        public static int field_note_recording_notification = 2131623994;
        public static int field_note_recording_notification_dog = 2131623995;
        public static int field_note_recording_title = 2131623996;
        public static int gcm_defaultSenderId = 2131623997;
        public static int google_api_key = 2131623998;
        public static int google_app_id = 2131623999;
        public static int google_crash_reporting_api_key = 2131624000;
        public static int google_storage_bucket = 2131624001;
        public static int package_name = 2131624003;
        public static int project_id = 2131624004;
        public static int push_default_channel = 2131624005;
        public static int push_default_channel_description = 2131624006;
        public static int push_default_channel_id = 2131624007;
        public static int title_activity_main = 2131624010;
        public static int update_available_message = 2131624011;
        public static int update_available_title = 2131624012;
        public static int update_candidate_available_message = 2131624013;
        public static int update_candidate_available_title = 2131624014;
        public static int update_check_blocked_recording = 2131624015;
        public static int update_check_blocked_walk = 2131624016;
        public static int update_check_failed = 2131624017;
        public static int update_check_in_progress = 2131624018;
        public static int update_downloading = 2131624019;
        public static int update_failed = 2131624020;
        public static int update_install_permission = 2131624021;
        public static int update_later = 2131624022;
        public static int update_none_available = 2131624023;
        public static int update_now = 2131624024;
        public static int walk_recording_channel = 2131624025;
        public static int walk_recording_channel_description = 2131624026;
        public static int walk_recording_notification = 2131624027;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
