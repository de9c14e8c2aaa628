package com.galnenia.installer;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_split_screen = 2131165336;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAction = 2131230819;
        public static int btnSecondary = 2131230820;
        public static int cardVersion = 2131230825;
        public static int deviceList = 2131230873;
        public static int imgLogo = 2131230945;
        public static int progressBar = 2131231083;
        public static int spinnerProgress = 2131231140;
        public static int stepsContainer = 2131231157;
        public static int tvChangelog = 2131231209;
        public static int tvStatus = 2131231210;
        public static int tvSubtitle = 2131231211;
        public static int tvVersionInfo = 2131231212;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GalneniaInstaller = 2131755633;

        private style() {
        }
    }
}
