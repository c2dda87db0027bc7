package com.brariren.player;

/** Resource ids. */
public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f020002;
        public static int brariren_launcher_background = 0x7f020005;
        public static int purple_200 = 0x7f020008;
        public static int purple_500 = 0x7f020009;
        public static int purple_700 = 0x7f02000a;
        public static int teal_200 = 0x7f02000b;
        public static int teal_700 = 0x7f02000c;
        public static int white = 0x7f02000f;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int brariren_agent_activation_bg = 0x7f04000a;
        public static int brariren_agent_logo = 0x7f04000b;
        public static int brariren_app_rail_logo = 0x7f04000c;
        public static int brariren_fullscreen_logo = 0x7f04000d;
        public static int brariren_rail_logo_theme_mask = 0x7f04000e;
        public static int brariren_tv_banner = 0x7f04000f;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        public static int brariren_launcher_foreground = 0x7f080002;
        public static int brariren_tv_launcher_foreground = 0x7f080003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090003;
        public static int backup_restore_epg_downloading_source = 0x7f090004;
        public static int live_guide_matching_title = 0x7f090005;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BrariRen = 0x7f0a0009;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        public static int network_security_config = 0x7f0c0003;

        private xml() {
        }
    }
}
