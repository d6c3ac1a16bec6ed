package de.melrivia.kayhermes;

/**
 * Application resources
 */
public final class R {
    private R() {}

    public static final class color {
        public static int gold = 0x7f050033;
        public static int ink = 0x7f050036;
        public static int ivory = 0x7f050037;
        public static int marine_deep = 0x7f050038;
        public static int marine_night = 0x7f050039;
        public static int paper = 0x7f050048;

        private color() {}
    }

    public static final class drawable {
        public static int bg_dark = 0x7f07004f;
        public static int bg_light = 0x7f070050;
        public static int btn_gold = 0x7f070055;
        public static int btn_secondary_dark = 0x7f07005a;
        public static int btn_secondary_light = 0x7f07005b;
        public static int bubble_gemma = 0x7f07005c;
        public static int bubble_user = 0x7f07005d;
        public static int card_dark = 0x7f07005e;
        public static int card_light = 0x7f07005f;
        public static int ic_app = 0x7f070060;
        public static int ic_mic = 0x7f070067;
        public static int ic_mira = 0x7f070068;
        public static int ic_theme = 0x7f070069;
        public static int ic_tile_calendar = 0x7f07006a;
        public static int ic_tile_light = 0x7f07006b;
        public static int ic_tile_mail = 0x7f07006c;
        public static int ic_tile_music = 0x7f07006d;
        public static int ic_tile_server = 0x7f07006e;
        public static int ic_tile_tado = 0x7f07006f;
        public static int ic_tile_wetter = 0x7f070070;
        public static int ic_wx_cloud = 0x7f070071;
        public static int ic_wx_fog = 0x7f070072;
        public static int ic_wx_partly = 0x7f070073;
        public static int ic_wx_rain = 0x7f070074;
        public static int ic_wx_snow = 0x7f070075;
        public static int ic_wx_storm = 0x7f070076;
        public static int ic_wx_sunny = 0x7f070077;
        public static int pill_dark = 0x7f070085;
        public static int pill_light = 0x7f070086;
        public static int tile_chip = 0x7f070088;
        public static int tile_dark = 0x7f070089;
        public static int tile_light = 0x7f07008a;

        private drawable() {}
    }

    public static final class id {
        public static int activeView = 0x7f080039;
        public static int answerText = 0x7f08003e;
        public static int askText = 0x7f08003f;
        public static int avatarFrame = 0x7f080041;
        public static int avatarView = 0x7f080042;
        public static int brandText = 0x7f080046;
        public static int cardLicht = 0x7f080048;
        public static int cardMail = 0x7f080049;
        public static int cardMusik = 0x7f08004a;
        public static int cardServer = 0x7f08004b;
        public static int cardTado = 0x7f08004c;
        public static int cardTermine = 0x7f08004d;
        public static int cardWetter = 0x7f08004e;
        public static int chainText = 0x7f080050;
        public static int chatContainer = 0x7f080051;
        public static int chatScroll = 0x7f080052;
        public static int clockText = 0x7f080056;
        public static int cockpitScroll = 0x7f080057;
        public static int dateText = 0x7f08005d;
        public static int detailText = 0x7f080060;
        public static int greetingText = 0x7f08006a;
        public static int heroRow = 0x7f08006c;
        public static int lichtChips = 0x7f080078;
        public static int micButton = 0x7f08007e;
        public static int micHint = 0x7f08007f;
        public static int modelButton = 0x7f080081;
        public static int musikStandard = 0x7f080083;
        public static int nowPlaying = 0x7f08008a;
        public static int npBalken = 0x7f08008b;
        public static int npCover = 0x7f08008c;
        public static int npEqualizer = 0x7f08008d;
        public static int npKuenstler = 0x7f08008e;
        public static int npTitel = 0x7f08008f;
        public static int npZeit = 0x7f080090;
        public static int pillText = 0x7f080094;
        public static int pillView = 0x7f080095;
        public static int pulsFrame = 0x7f080099;
        public static int pulsRing = 0x7f08009a;
        public static int root = 0x7f08009f;
        public static int settingsButton = 0x7f0800af;
        public static int standbyView = 0x7f0800ba;
        public static int statusText = 0x7f0800bb;
        public static int stopHint = 0x7f0800bc;
        public static int termineLabel = 0x7f0800cd;
        public static int themeButton = 0x7f0800d2;
        public static int tileChip = 0x7f0800d3;
        public static int tileDetail = 0x7f0800d4;
        public static int tileIcon = 0x7f0800d5;
        public static int tileMain = 0x7f0800d6;
        public static int tileTitle = 0x7f0800d7;
        public static int tileWetterHeroIcon = 0x7f0800d8;
        public static int tileWetterTemp = 0x7f0800d9;
        public static int tilesDiag = 0x7f0800da;
        public static int timerCard = 0x7f0800dc;
        public static int timerInfo = 0x7f0800dd;
        public static int timerRing = 0x7f0800de;
        public static int timerText = 0x7f0800df;
        public static int updateBar = 0x7f0800e8;
        public static int updateButton = 0x7f0800e9;
        public static int updateText = 0x7f0800ea;
        public static int waveView = 0x7f0800f1;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    /**
     * Raw byte streams that are used by the application
     */
    public static final class raw {
        public static int ack_anschauen = 0x7f0c0000;
        public static int ack_gleich = 0x7f0c0001;
        public static int ack_hallo = 0x7f0c0002;
        public static int ack_moin = 0x7f0c0003;
        public static int ack_moment = 0x7f0c0004;
        public static int ack_okay = 0x7f0c0005;
        public static int ack_pruefe = 0x7f0c0006;
        public static int ack_schaue = 0x7f0c0007;
        public static int ack_schaue_nach = 0x7f0c0008;
        public static int timer_digital = 0x7f0c0009;
        public static int timer_glocke = 0x7f0c000a;
        public static int timer_klassisch = 0x7f0c000b;
        public static int timer_sanft = 0x7f0c000c;
        public static int timer_vogel = 0x7f0c000d;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int ThemeStation = 0x7f0e0113;

        private style() {}
    }

    /**
     * XML resource IDs
     */
    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
