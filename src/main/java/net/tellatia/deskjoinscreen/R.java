package net.tellatia.deskjoinscreen;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f010000;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int hosts_available = 0x7f030001;
        public static int instruction_download_desktop_app = 0x7f030002;
        public static int instruction_start_from_desktop = 0x7f030003;
        public static int no_hosts_found = 0x7f030004;
        public static int one_host_available = 0x7f030005;
        public static int searching_for_hosts = 0x7f030006;
        public static int status_ready_to_extend = 0x7f030007;
        public static int status_searching_for_device = 0x7f030008;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_DeskJoinScreen = 0x7f040000;

        private style() {
        }
    }
}
