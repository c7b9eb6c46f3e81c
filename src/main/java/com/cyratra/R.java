package com.cyratra;

public final class R {
    private R() {}

    public static final class drawable {
        public static int rn_edit_text_material = 0x7f_07_00_71;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 0x7f_09_00_04;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f_0c_00_00;
        public static int ic_launcher_round = 0x7f_0c_00_01;

        private mipmap() {}
    }

    public static final class raw {
        public static int alarm_suave_repetitivo = 0x7f_0d_00_00;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f_0e_00_1d;
        public static int react_native_dev_server_ip = 0x7f_0e_00_54;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f_0f_00_07;

        private style() {}
    }
}
