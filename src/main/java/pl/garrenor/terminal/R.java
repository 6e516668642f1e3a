package pl.garrenor.terminal;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_terminal_location = 2131165298;
        public static int launch_background = 2131165299;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int debug_network_security = 2131755009;

        private xml() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131624097;
        public static int NormalTheme = 2131624098;

        private style() {}
    }
}
