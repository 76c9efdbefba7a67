package de.velvonix.werkzeug;

// Ressourcen-Kennungen
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int dunkelbraun = 0x7f030005;
        public static int grund = 0x7f030006;
        public static int bernstein = 0x7f030002;
        public static int schrift = 0x7f030009;
        public static int schwarz = 0x7f03000a;
    }
    public static final class drawable {
        private drawable() {}
        public static int symbol_logo = 0x7f05001b;
        public static int logo = 0x7f05000d;
        public static int kopf_info = 0x7f050007;
        public static int kopf_schloss = 0x7f050008;
        public static int kopf_schloss_zu = 0x7f050009;
        public static int kopf_tuer = 0x7f05000a;
        public static int kopf_zahnrad = 0x7f05000b;
        public static int kopf_zurueck = 0x7f05000c;
        public static int widget_grund = 0x7f05001c;
        public static int benachrichtigung = 0x7f050000;
    }
    public static final class id {
        private id() {}
        public static int w_wetter = 0x7f060056;
        public static int w_wort = 0x7f060057;
        public static int w_wurzel = 0x7f060058;
        public static int w_trend = 0x7f060055;
        public static int w_akku = 0x7f06004e;
        public static int w_reicht = 0x7f060053;
        public static int w_stand = 0x7f060054;
        public static int w_grad = 0x7f060050;
        public static int w_hpa = 0x7f060051;
        public static int w_prozent = 0x7f060052;
        public static int w_druck = 0x7f06004f;
    }
    public static final class layout {
        private layout() {}
        public static int widget = 0x7f080009;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int symbol = 0x7f090000;
    }
    public static final class style {
        private style() {}
        public static int Thema = 0x7f0c0005;
    }
    public static final class xml {
        private xml() {}
        public static int fotos = 0x7f0e0000;
        public static int widget_info = 0x7f0e0001;
    }
}
