package app.lorvezo.checkpoint01;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int night_black = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground_safe = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
    }

    public static final class style {
        private style() {}

        public static int Theme_LorveZo = 2131361807;
        public static int Theme_LorveZo_Starting = 2131361808;
    }

    public static final class xml {
        private xml() {}

        public static int cp04_backup_rules = 2131492864;
        public static int cp04_data_extraction_rules = 2131492865;
    }
}
