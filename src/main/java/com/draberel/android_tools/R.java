package com.draberel.android_tools;

public final class R {

    private R() {}

    public static final class string {

        private string() {}

        public static final int app_name = 0x7f11014a;
        public static final int open_with = 0x7f110311;
    }
}
