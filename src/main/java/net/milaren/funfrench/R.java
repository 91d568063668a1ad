package net.milaren.funfrench;

public final class R {
    private R() {}

    public static final class color {
        // aapt resource value: 0x7f050044
        public static int ic_launcher_background =0x7f050044 ;

        private color() {}
    }

    public static final class drawable {
        // aapt resource value: 0x7f07006b
        public static int corona_statusbar_icon_default =0x7f07006b ;

        private drawable() {}
    }

    public static final class mipmap {
        // aapt resource value: 0x7f0c0000
        public static int alternative_icon_1 =0x7f0c0000 ;

        // aapt resource value: 0x7f0c0001
        public static int alternative_icon_10 =0x7f0c0001 ;

        // aapt resource value: 0x7f0c0002
        public static int alternative_icon_2 =0x7f0c0002 ;

        // aapt resource value: 0x7f0c0003
        public static int alternative_icon_3 =0x7f0c0003 ;

        // aapt resource value: 0x7f0c0004
        public static int alternative_icon_4 =0x7f0c0004 ;

        // aapt resource value: 0x7f0c0005
        public static int alternative_icon_5 =0x7f0c0005 ;

        // aapt resource value: 0x7f0c0006
        public static int alternative_icon_6 =0x7f0c0006 ;

        // aapt resource value: 0x7f0c0007
        public static int alternative_icon_7 =0x7f0c0007 ;

        // aapt resource value: 0x7f0c0008
        public static int alternative_icon_8 =0x7f0c0008 ;

        // aapt resource value: 0x7f0c0009
        public static int alternative_icon_9 =0x7f0c0009 ;

        // aapt resource value: 0x7f0c000a
        public static int ic_launcher =0x7f0c000a ;

        // aapt resource value: 0x7f0c000b
        public static int ic_launcher_background =0x7f0c000b ;

        // aapt resource value: 0x7f0c000c
        public static int ic_launcher_foreground =0x7f0c000c ;

        private mipmap() {}
    }

    public static final class string {
        // aapt resource value: 0x7f0e001c
        public static int app_name =0x7f0e001c ;

        // aapt resource value: 0x7f0e003a
        public static int google_app_id =0x7f0e003a ;

        private string() {}
    }
}
