package uk.co.welbenor.respectradio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034839;
        public static int purple_500 = 2131034840;
        public static int purple_700 = 2131034841;
        public static int teal_200 = 2131034854;
        public static int teal_700 = 2131034855;
        public static int white = 2131034858;
    }

    public static final class id {
        private id() {}

        public static int sample_text = 2131231069;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}

        public static int uk_co_welbenor_respectradio_v1_prf = 2131689472;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Theme_BognorRadioRespect = 2131821087;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;
    }
}
