package com.fennovan.anime;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050051;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f030009;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e0000;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f110000;

        private xml() {}
    }
}
