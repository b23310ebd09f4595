package com.talvinex.hegemonhelper;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_HegemonHelper = 2131361802;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131296257;

        // Welcome
        public static int welcome_title = 2131296392;
        public static int welcome_body = 2131296390;
        public static int welcome_note = 2131296391;
        public static int btn_next = 2131296261;

        // Developer options
        public static int dev_title = 2131296290;
        public static int dev_body = 2131296289;

        // Wireless debugging
        public static int debug_wifi_title = 2131296286;
        public static int debug_wifi_body = 2131296285;

        // Pair device
        public static int pair_title = 2131296370;
        public static int pair_body = 2131296363;
        public static int pair_code = 2131296364;
        public static int pair_ip = 2131296366;
        public static int pair_port = 2131296368;
        public static int btn_pair = 2131296262;
        public static int btn_back = 2131296258;

        // USB debugging
        public static int debug_usb_title = 2131296284;
        public static int debug_usb_body = 2131296283;

        // Connection
        public static int connect_title = 2131296282;
        public static int connect_ip = 2131296277;
        public static int connect_port = 2131296280;
        public static int connect_hint_pairing = 2131296275;
        public static int connect_hint_usb = 2131296276;
        public static int btn_connect = 2131296259;

        // Launchers
        public static int launcher_title = 2131296298;
        public static int launcher_body = 2131296295;
        public static int launcher_current = 2131296296;
        public static int launcher_unknown = 2131296299;
        public static int launcher_loading = 2131296297;
        public static int btn_make_default = 2131296260;
        public static int btn_remove_default = 2131296263;

        // Shared
        public static int version_title = 2131296389;
        public static int version_label = 2131296388;
        public static int working = 2131296393;
        public static int step_counter = 2131296381;

        // Messages
        public static int invalid_input = 2131296294;
        public static int pair_progress = 2131296369;
        public static int pair_ok = 2131296367;
        public static int pair_fail = 2131296365;
        public static int connect_progress = 2131296281;
        public static int connect_ok = 2131296279;
        public static int connect_fail = 2131296274;
        public static int connect_needs_pairing = 2131296278;
        public static int make_default_info = 2131296357;
        public static int make_ok = 2131296360;
        public static int make_fail = 2131296358;
        public static int make_not_installed = 2131296359;
        public static int remove_default_info = 2131296373;
        public static int remove_ok = 2131296375;
        public static int remove_fail = 2131296374;

        public static int step_counter_open = 2131296382;
        public static int connect_allow_hint = 2131296273;

        private string() {}
    }

    public static final class color {
        public static int ic_background = 2130837508;
        public static int ic_foreground = 2130837509;
        public static int window_background = 2130837514;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
}
