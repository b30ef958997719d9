package id.prironix.cashier;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash = 0x7f07006f;
        public static int ic_launcher_background = 0x7f07005f;
        public static int ic_launcher_foreground = 0x7f070060;
    }

    public static final class string {
        private string() {}
        public static int title_activity_main = 0x7f0d0029;
        public static int package_name = 0x7f0d0026;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int app_name = 0x7f0d001c;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
    }

    public static final class style {
        private style() {}
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme = 0x7f0e0005;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class color {
        private color() {}
        public static int color_danger_line = 0x7f050030;
        public static int color_text_3 = 0x7f05004a;
        public static int color_text_2 = 0x7f050049;
        public static int color_text = 0x7f050048;
        public static int color_surface_3 = 0x7f050047;
        public static int color_surface_2 = 0x7f050046;
        public static int color_surface = 0x7f050045;
        public static int color_scrim = 0x7f050042;
        public static int color_on_primary_2 = 0x7f05003c;
        public static int color_on_primary = 0x7f05003b;
        public static int color_on_ink_2 = 0x7f05003a;
        public static int color_primary_hover = 0x7f05003e;
        public static int color_primary_soft = 0x7f05003f;
        public static int color_primary = 0x7f05003d;
        public static int color_line_strong = 0x7f050039;
        public static int color_line = 0x7f050038;
        public static int color_info_soft = 0x7f050033;
        public static int color_info = 0x7f050032;
        public static int color_ink_overlay_2 = 0x7f050037;
        public static int color_ink_overlay = 0x7f050036;
        public static int color_ink_line = 0x7f050035;
        public static int color_ink = 0x7f050034;
        public static int color_danger_soft = 0x7f050031;
        public static int color_danger = 0x7f05002f;
        public static int color_bg = 0x7f05002e;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int colorPrimary = 0x7f05002c;
        public static int colorAccent = 0x7f05002b;
        public static int color_success = 0x7f050043;
        public static int color_success_soft = 0x7f050044;
        public static int color_warning = 0x7f05004b;
        public static int color_warning_soft = 0x7f05004c;
        public static int color_warning_strong = 0x7f05004d;
        public static int color_print_ink = 0x7f050040;
        public static int color_print_paper = 0x7f050041;
        public static int ic_launcher_background = 0x7f050058;
    }
}
