package vn.com.velvaro.pwa;

public final class R {
    private R() {}

    public static final class color {
        public static int app_color = 2130968604;

        private color() {}
    }

    public static final class drawable {
        public static int pwa_icon = 2131099761;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131427356;
        public static int asset_statements = 2131427357;

        private string() {}
    }

    public static final class style {
        public static int PwaTheme = 2131493035;

        private style() {}
    }

    public static final class xml {
        public static int photo_paths = 2131623936;
        public static int update_paths = 2131623937;

        private xml() {}
    }

}
