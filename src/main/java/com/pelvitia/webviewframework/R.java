package com.pelvitia.webviewframework;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int todo = 2131755202;

        public static final int hiba = 2131755081;
    }


    public static final class id {
        private id() {
        }

        public static final int btnTorch = 2131230826;

        public static final int viewFinder = 2131231225;

        public static final int btnCancel = 2131230824;

        public static final int btnOk = 2131230825;

        public static final int alertMain = 2131230793;

        public static final int backgroundLayout = 2131230810;
        public static final int bottomLayout = 2131230819;
        public static final int mainIcon = 2131230978;
        public static final int miniIcon = 2131231007;
        public static final int textA = 2131231183;
        public static final int textC = 2131231184;
        public static final int textD = 2131231185;
        public static final int webView = 2131231234;
    }


    public static final class layout {
        private layout() {
        }

        public static final int alertwindow = 2131427358;

        public static final int barcodepopup = 2131427359;
        public static final int activity_mini = 2131427357;
        public static final int base_layout = 2131427360;
    }


    public static final class drawable {
        private drawable() {
        }

        public static final int icon_flash_on = 2131165374;

        public static final int icon_flash_off = 2131165373;
        public static final int bus_2teng = 2131165314;
        public static final int bus_3teng = 2131165315;
        public static final int bus_4teng = 2131165316;
        public static final int bus_5teng = 2131165317;
        public static final int ic_info_24dp = 2131165355;
        public static final int ic_pause_24dp = 2131165366;
        public static final int ic_play_arrow_24dp = 2131165367;
        public static final int icon_alert_blue = 2131165369;
        public static final int icon_alert_red = 2131165370;
        public static final int icon_alert_yellow = 2131165371;
        public static final int icon_check = 2131165372;
        public static final int icon_info = 2131165375;
        public static final int icon_warning_2 = 2131165376;

        public static final int round_all_gray = 2131165451;
        public static final int round_all_black = 2131165450;
        public static final int round_all_red = 2131165452;
        public static final int round_top_gray = 2131165453;
    }


    public static final class color {
        private color() {
        }

        public static final int red = 2131034885;
        public static final int main = 2131034655;
        public static final int white = 2131034900;
        public static final int black = 2131034145;
    }
}
