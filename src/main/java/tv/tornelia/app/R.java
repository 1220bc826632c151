package tv.tornelia.app;

/**
 * Application resource ids.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 2130903049;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_icon = 2131361792;
        public static int tv_banner = 2131361793;
        public static int tv_launcher = 2131361794;
        public static int tv_launcher_round_v4 = 2131361795;
        public static int tv_launcher_wordmark_v4 = 2131361796;
    }

    public static final class drawable {
        private drawable() {}

        public static int brand_mark = 2131034112;
        public static int icon_foreground = 2131034194;
        public static int tmdb_logo = 2131034283;
        public static int tv_wordmark_foreground_v4 = 2131034284;
    }

    public static final class xml {
        private xml() {}

        public static int tv_update_paths = 2131689472;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131558400;
    }
}
