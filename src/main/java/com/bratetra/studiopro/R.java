package com.bratetra.studiopro;

public final class R {
    private R() {}

    public static final class style { private style() {}
        public static int StudioTheme = 2130837504;
    }
    public static final class drawable { private drawable() {}
        public static int ic_license_reminder = 2130771969;
        public static int ic_live_faders = 2130771970;
        public static int ic_settings = 2130771971;
        public static int ic_studio = 2130771972;
    }
}
