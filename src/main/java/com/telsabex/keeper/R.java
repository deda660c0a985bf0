package com.telsabex.keeper;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 2131165184;
        public static int app_icon_round = 2131165185;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131230725;
    }
}
