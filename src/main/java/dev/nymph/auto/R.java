package dev.nymph.auto;

public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int tvStatus = 0x7f08022a;
        public static int tvCrashBanner = 0x7f080224;
        public static int tvScriptEmpty = 0x7f080228;
        public static int tvScriptName = 0x7f080229;
        public static int lvScripts = 0x7f080121;
        public static int btnImport = 0x7f080074;
        public static int btnRecord = 0x7f08007c;

        public static int btnA11y = 0x7f080073;
        public static int tvItemName = 0x7f080226;
        public static int tvItemMeta = 0x7f080225;
        public static int btnItemRun = 0x7f080076;
        public static int btnItemDelete = 0x7f080075;
        public static int lvLog = 0x7f080120;
        public static int btnLogClear = 0x7f080079;
        public static int btnLogShare = 0x7f08007a;
        public static int btnLogBundle = 0x7f080078;
        public static int tvLogEmpty = 0x7f080227;
        public static int btnLog = 0x7f080077;
        public static int btnOverlay = 0x7f08007b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f0700a7;
        public static int ic_stat = 0x7f0700b1;
    }

    public static final class layout {
        private layout() {}

        public static int activity_log = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;
        public static int item_script = 0x7f0b0030;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001f;
        public static int accessibility_desc = 0x7f0e001b;
        public static int hint_text = 0x7f0e0054;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f000b;
    }

    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int method = 0x7f110007;
    }
}
