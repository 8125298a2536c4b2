package com.solsalix.bundle.lolasfruity;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int activateBundle=0x7f030000;
        public static final int app_name=0x7f030001;
        public static final int backButton=0x7f030008;
        public static final int checkLicense=0x7f030002;
        public static final int exitButton=0x7f030003;
        public static final int gotoBundle=0x7f030004;
        public static final int installBundle=0x7f030005;
        public static final int installBundleTitle=0x7f030006;
        public static final int trialOver=0x7f030007;
    }
}
