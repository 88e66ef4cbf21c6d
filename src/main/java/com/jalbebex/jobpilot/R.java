package com.jalbebex.jobpilot;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_chatgpt_brand = 0x7f040006;
        public static int ic_job_pilot = 0x7f040007;
        public static int ic_job_pilot_foreground = 0x7f040008;
        public static int ic_obsidian_brand = 0x7f040009;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class color {
        public static int jobpilot_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class font {
        public static int audiowide_regular = 0x7f050000;
        public static int michroma_regular = 0x7f050001;
        public static int rajdhani_bold = 0x7f050002;
        public static int rajdhani_medium = 0x7f050003;
        public static int rajdhani_regular = 0x7f050004;
        public static int rajdhani_semibold = 0x7f050005;

        private font() {}
    }
}
