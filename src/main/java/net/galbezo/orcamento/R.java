package net.galbezo.orcamento;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_galbezo = 0x7f050006;

        public static int ic_notification = 0x7f050007;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0000;

        public static int file_paths = 0x7f0c0001;
    }
}
