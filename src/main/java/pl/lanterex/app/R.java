package pl.lanterex.app;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034179;
    }

    public static final class drawable {
        private drawable() {}

        public static int guzik_czerwony = 2131165295;
        public static int guzik_zielony = 2131165296;
        public static int ic_launcher_background = 2131165303;
        public static int ic_launcher_foreground = 2131165304;
        public static int ic_powiadomienie = 2131165305;
        public static int ic_sluchawka = 2131165306;
        public static int krazek_czerwony = 2131165308;
        public static int krazek_zielony = 2131165309;
        public static int krazek_zloty = 2131165310;
        public static int kwadrat_tel = 2131165311;
        public static int pierscien_zloty = 2131165325;
        public static int pigulka_ciemna = 2131165326;
        public static int ramka_zlota = 2131165327;
        public static int splash = 2131165328;
    }

    public static final class id {
        private id() {}

        public static int tel_bez = 2131230900;
        public static int tel_gora = 2131230901;
        public static int tel_guziki = 2131230902;
        public static int tel_imie = 2131230903;
        public static int tel_korzen = 2131230904;
        public static int tel_litera = 2131230905;
        public static int tel_nie = 2131230906;
        public static int tel_nie_napis = 2131230907;
        public static int tel_rodzaj = 2131230908;
        public static int tel_tak = 2131230909;
        public static int tel_tak_napis = 2131230910;
        public static int tel_tetno = 2131230911;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int ekran_telefonu = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class raw {
        private raw() {}

        public static int dzwonek = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int akt_tresc = 2131623963;
        public static int akt_tytul = 2131623964;
        public static int app_name = 2131623966;
        public static int custom_url_scheme = 2131623992;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_api_key = 2131623995;
        public static int google_app_id = 2131623996;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_storage_bucket = 2131623998;
        public static int package_name = 2131624000;
        public static int project_id = 2131624001;
        public static int title_activity_main = 2131624004;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131820544;
        public static int file_paths = 2131820545;
    }
}
