package com.syrafen.scanwriteoff;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034856;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;

        private drawable() {
        }
    }

    public static final class id {
        public static int main = 2131230959;
        public static int scan = 2131231089;
        public static int test = 2131231161;
        public static int tv_density = 2131231194;
        public static int tv_mac = 2131231195;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_pb = 2131427373;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_ScanWriteOff = 2131755128;
        public static int Theme_ScanWriteOff = 2131755634;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }

    private R() {
    }
}
