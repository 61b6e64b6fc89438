package com.sellalin.app;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int logo = 0x7f040008;
        public static int ic_launcher_background = 0x7f040007;
        public static int bubble_glyph = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f090003;
        public static int a11y_label = 0x7f090001;
        public static int a11y_description = 0x7f090000;
    }

    public static final class color {
        private color() { }
        public static int icon_bg_top = 0x7f020005;
        public static int icon_bg_bottom = 0x7f020004;
    }

    public static final class style {
        private style() { }
        public static int Theme_SellaLin = 0x7f0a0009;
        public static int Theme_SellaLin_Sheet = 0x7f0a000a;
    }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 0x7f0c0001;
        public static int bubble_service = 0x7f0c0000;
    }
}
