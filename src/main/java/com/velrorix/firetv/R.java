package com.velrorix.firetv;

public final class R {

    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int tv_banner = 0x7f05005d;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        private string() {}
    }

    public static final class style {
        public static int Theme_NetoutFireTV = 0x7f0d002a;
        private style() {}
    }
}
