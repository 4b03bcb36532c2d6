package com.garritec.ask;

/** Resource ids. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black=0x7f050021, ic_launcher_background=0x7f050036, lens=0x7f050037,
            lens_dim=0x7f050039, lens_hot=0x7f05003a, lens_rule=0x7f05003c;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg=0x7f07005d;
    }
    public static final class id {
        private id() {}
        public static int bar=0x7f09003e, body=0x7f090041, clock=0x7f090048, foot=0x7f090057,
            head=0x7f09005b, root=0x7f09007b, shot=0x7f09008c, title=0x7f0900ab;
    }
    public static final class layout {
        private layout() {}
        public static int lens=0x7f0c001f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0d0000;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f0e001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_Glim=0x7f0f010a;
    }
}
