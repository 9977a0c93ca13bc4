package jp.co.oblato.crossroadtales.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int paths = 2131689473;

        private xml() {
        }
    }

    public static final class string {
        public static final int default_web_client_id = 2131492933;
        public static final int firebase_database_url = 2131492935;
        public static final int gcm_defaultSenderId = 2131492937;
        public static final int google_api_key = 2131492938;
        public static final int google_app_id = 2131492939;
        public static final int google_crash_reporting_api_key = 2131492940;
        public static final int google_storage_bucket = 2131492941;
        public static final int project_id = 2131492949;

        private string() {
        }
    }

    public static final class drawable {
        public static final int pw_notification = 2131099799;

        private drawable() {
        }
    }

    public static final class color {
        public static final int colorNotificationIcon = 2130968624;

        private color() {
        }
    }

}
