package com.belsaria.user;

public final class R {
    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int primary = 0x7f010001;
        public static final int primary_dark = 0x7f010002;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int splash_logo = 0x7f020001;
    }
    public static final class id {
        public static final int webView = 0x7f030000;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }
    public static final class raw {
        public static final int custom_notif = 0x7f050000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int default_url = 0x7f060001;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f080000;
    }
}
