package net.sybetec.quickdraw;

public final class R {
    private R() {}
    
    public static final class color {
        private color() {}
        public static int primary = 0x7f020008;
        public static int primary_dark = 0x7f020009;
        public static int accent = 0x7f020000;
        public static int background = 0x7f020003;
        public static int surface = 0x7f02000a;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    
    public static final class string {
        private string() {}
        public static int app_name = 0x7f090005;
        public static int accessibility_service_label = 0x7f090001;
        public static int accessibility_service_description = 0x7f090000;
        public static int overlay_service_title = 0x7f090059;
        public static int overlay_service_desc = 0x7f090058;
    }
    
    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
    }
}
