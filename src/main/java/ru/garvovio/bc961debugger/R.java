package ru.garvovio.bc961debugger;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int border = 2131034146;
        public static int main_blue = 2131034620;
        public static int purple_200 = 2131034842;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int second_blue = 2131034847;
        public static int teal_200 = 2131034858;
        public static int teal_700 = 2131034859;
        public static int transparent = 2131034862;
        public static int white = 2131034863;

        private color() {}
    }

    public static final class drawable {
        public static int bottom_border = 2131165305;
        public static int cell_active = 2131165314;
        public static int cell_inactive = 2131165315;
        public static int text_border = 2131165406;
        public static int top_bottom_border = 2131165409;

        private drawable() {}
    }

    public static final class font {
        public static int better_vcr = 2131230720;

        private font() {}
    }

    public static final class id {
        public static int cell = 2131296346;
        public static int cells_list = 2131296347;
        public static int cells_list_layout = 2131296348;
        public static int debug_tools = 2131296379;
        public static int debug_tools_row1 = 2131296380;
        public static int debug_tools_row2 = 2131296381;
        public static int execution_stopped = 2131296417;
        public static int hide_show_debugger_tools = 2131296445;
        public static int input = 2131296458;
        public static int input_layout = 2131296459;
        public static int made_by = 2131296478;
        public static int make_step = 2131296479;
        public static int open_file = 2131296554;
        public static int output = 2131296570;
        public static int pause_play = 2131296581;
        public static int restart_interpreter = 2131296595;
        public static int root = 2131296601;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int cell_template = 2131492893;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int execution_stopped = 2131755050;
        public static int hide_debugger_tools = 2131755055;
        public static int input_hint = 2131755057;
        public static int made_by = 2131755075;
        public static int make_step = 2131755076;
        public static int pause_play = 2131755166;
        public static int restart_interpreter = 2131755167;
        public static int select_file = 2131755172;
        public static int show_debugger_tools = 2131755173;

        private string() {}
    }

    public static final class style {
        public static int Button_Default = 2131820831;
        public static int Theme_BC961Debugger = 2131821090;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
