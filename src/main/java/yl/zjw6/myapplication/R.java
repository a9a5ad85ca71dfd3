package yl.zjw6.myapplication;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int brand_coral = 2130837506;
        public static int brand_coral_deep = 2130837507;
        public static int brand_ink = 2130837508;
        public static int brand_muted = 2130837509;
        public static int ic_launcher_background = 2130837512;
        public static int splash_bg = 2130837515;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_launcher_mono = 2130968584;
        public static int icon_source = 2130968585;
        public static int splash_blank = 2130968599;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_full_name = 2131296259;
        public static int app_name = 2131296260;
        public static int app_tagline = 2131296261;
    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 2131361801;
        public static int Theme_MyApplication_Splash = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int update_file_paths = 2131492866;
    }
}
