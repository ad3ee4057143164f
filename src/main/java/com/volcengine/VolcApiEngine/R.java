package com.volcengine.VolcApiEngine;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int floating_window_layout = 2131427360;

        private layout() {
        }
    }

    public static final class id {
        public static int close_btn = 2131230800;
        public static int new_window_btn = 2131230837;
        public static int pause_btn = 2131230846;
        public static int play_btn = 2131230848;
        public static int progress_bar = 2131230849;
        public static int progress_container = 2131230851;
        public static int surface_container = 2131230886;
        public static int surface_view = 2131230887;

        private id() {
        }
    }

    public static final class drawable {
        public static int button_close = 2131165271;
        public static int new_window = 2131165283;
        public static int pause = 2131165297;
        public static int pip_button_bg = 2131165299;
        public static int pip_progress_bg = 2131165300;
        public static int pip_window_bg = 2131165301;
        public static int play = 2131165302;

        private drawable() {
        }
    }
}
