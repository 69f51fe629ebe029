/*
 * Turns push data maps into call notifications and reports rejected calls to the portal. dzwon
 * skips a call whose screen is already up or which skonczony finds in the SharedPreferences list
 * kept by zapamietajKoniec. Otherwise it builds PendingIntents for the full-screen EkranTelefonu,
 * for answering in MainActivity and for rejecting through the Odrzucenie receiver, and notifies
 * under id tel. nieodebrany cancels that notification and posts a silent missed-call notice under
 * 900000 + tel. dzwon and nieodebrany call zalozKanal first, and the network helpers zdjecie and
 * odrzuc only contact addresses beginning with PORTAL.
 */
package pl.lanterex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Powiadomienia o połączeniach: przychodzące (pełny ekran, CallStyle albo zwykłe guziki)
 * i nieodebrane, oraz zgłaszanie odrzucenia na portal. */
public final class Telefon {

    /**
     * Android fixes a channel's sound and vibration once it exists, so zalozKanal only creates
     * this id when it is absent.
     */
    public static final String KANAL = "telefon3";
    /** kanały sprzed `telefon3`, kasowane przy zakładaniu nowego */
    private static final String[] KANALY_STARE = {"telefon", "telefon2"};
    /**
     * Prefix that every fetched photo, rejection POST and callback address must start with.
     */
    public static final String PORTAL = "https://portal.example";

    // ostatnie zakończone połączenia, najnowsze z przodu, najwyżej SKONCZONE_ILE
    private static final String SKONCZONE = "tel_skonczone";
    /**
     * Upper bound on the remembered finished-call ids; older ones fall off the end.
     */
    private static final int SKONCZONE_ILE = 30;

    /** złoty kolor powiadomień */
    static final int ZLOTY = 0xFFd4af37;

    private Telefon() {}

    /** Zakłada kanał połączeń, jeśli jeszcze go nie ma, i usuwa stare kanały. */
    public static void zalozKanal(Context ctx) {
        // Channels exist only from Android O; on earlier versions this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        // Because of this early return, the old channels are deleted only on the run that first
        // creates the new one.
        if (mgr.getNotificationChannel(KANAL) != null) return;
        for (String stary : KANALY_STARE) mgr.deleteNotificationChannel(stary);

        NotificationChannel kanal = new NotificationChannel(KANAL, "Połączenia",
                NotificationManager.IMPORTANCE_HIGH);
        kanal.setDescription("Przychodzące połączenia z Portalu");
        kanal.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.dzwonek),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        // Pattern alternates off and on durations in milliseconds: no delay, three 120 ms pulses
        // with 70 ms gaps, then 520 ms.
        kanal.setVibrationPattern(new long[]{0, 120, 70, 120, 70, 120, 70, 520});
        kanal.enableVibration(true);
        kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        kanal.setBypassDnd(false);
        mgr.createNotificationChannel(kanal);
    }

    /** Stawia powiadomienie o połączeniu. Ten sam `tel` = aktualizacja tego samego powiadomienia. */
    public static void dzwon(Context ctx, Map<String, String> d) {
        zalozKanal(ctx);
        // A missing or unparsable tel becomes 0; that id then also skips the finished-call check
        // in skonczony.
        int tel = liczba(d.get("tel"));

        // ekran tego połączenia już stoi
        if (EkranTelefonu.stoiDla(tel)) return;
        // połączenie już się skończyło, a push przyszedł później
        if (skonczony(ctx, tel)) return;

        String kto = napis(d.get("body"), "");
        String adres = d.get("url");
        String nieUrl = d.get("nie_url");
        // The fallback title depends on rodzaj, e.g. "wideo" gives "Połączenie wideo".
        String tytul = napis(d.get("title"), "wideo".equals(d.get("rodzaj")) ? "Połączenie wideo" : "Połączenie");
        String napisOdbierz = napis(d.get("a_open"), "Odbierz");
        String napisOdrzuc = napis(d.get("a_nie"), "Odrzuć");
        // Only video calls get the answer-without-picture label; for other calls the extra is
        // null.
        String napisBez = "wideo".equals(d.get("rodzaj")) ? napis(d.get("a_bez"), "Odbierz bez obrazu") : null;

        // Opens the call screen as the root of a fresh task, clearing whatever that task held.
        Intent ekran = new Intent(ctx, EkranTelefonu.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(Telefon.EXTRA_KTO, kto).putExtra(Telefon.EXTRA_ADRES, adres)
                .putExtra(Telefon.EXTRA_NIE_URL, nieUrl).putExtra(Telefon.EXTRA_TYTUL, tytul)
                .putExtra(Telefon.EXTRA_ODBIERZ, napisOdbierz).putExtra(Telefon.EXTRA_ODRZUC, napisOdrzuc)
                .putExtra(Telefon.EXTRA_BEZ_OBRAZU, napisBez)
                .putExtra(Telefon.EXTRA_TEL, tel);

        // każde połączenie ma własny zakres kodów żądań PendingIntent
        int zadanie = tel * 8;

        // Request codes tel*8 plus 0 (screen), 1 (answer) and 2 (reject), with nieodebrany using 3
        // and 4, keep each PendingIntent distinct so FLAG_UPDATE_CURRENT does not overwrite
        // another's extras; e.g. tel 5 uses 40 to 44.
        PendingIntent naEkran = PendingIntent.getActivity(ctx, zadanie, ekran,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Answering opens MainActivity at the call address with odbierz=1 appended, reusing it if
        // it is already on top.
        PendingIntent naOdbierz = PendingIntent.getActivity(ctx, zadanie + 1,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(Telefon.EXTRA_ADRES, zOdbieraniem(adres)).putExtra(Telefon.EXTRA_TEL, tel),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent naOdrzuc = PendingIntent.getBroadcast(ctx, zadanie + 2,
                new Intent(ctx, Odrzucenie.class).putExtra(Telefon.EXTRA_NIE_URL, nieUrl)
                        .putExtra(Telefon.EXTRA_TEL, tel),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The photo is fetched on the calling thread, which blocks until zdjecie returns a bitmap
        // or null.
        Bitmap foto = zdjecie(d.get("zdjecie"));

        // The caller's name is the title when known; otherwise the call title fills both title and
        // text.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, KANAL)
                .setSmallIcon(R.drawable.ic_powiadomienie).setColor(ZLOTY)
                .setContentTitle(kto.isEmpty() ? tytul : kto)
                .setContentText(tytul)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(naOdbierz)               // kliknięcie w treść = odbierz
                .setFullScreenIntent(naEkran, true)
                .setSilent(EkranTelefonu.stoiDla(tel));

        // bez prawa do pełnego ekranu CallStyle nie pokazuje guzików, więc wtedy zwykłe akcje
        boolean wolnoPelnyEkran = wolnoPelnyEkran(ctx);
        // Throwing on purpose sends the no-permission case into the same fallback branch as a
        // CallStyle failure.
        try {
            if (!wolnoPelnyEkran) throw new IllegalStateException("bez pelnego ekranu CallStyle gubi guziki");
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(osoba(kto, foto), naOdrzuc, naOdbierz));
        } catch (Throwable e) {
            // Fallback: plain reject and answer buttons, with the photo as the large icon.
            b.addAction(0, napisOdrzuc, naOdrzuc)
                    .addAction(0, napisOdbierz, naOdbierz);
            if (foto != null) b.setLargeIcon(foto);
        }

        // Using tel as the notification id lets a repeated push for the same call replace the
        // notification instead of adding one.
        NotificationManagerCompat.from(ctx).notify(tel, b.build());
    }

    /** Czy wolno pokazać powiadomienie na pełnym ekranie (od API 34 zależy od uprawnienia). */
    private static boolean wolnoPelnyEkran(Context ctx) {
        // Before API 34 full-screen intents need no runtime check, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        return mgr != null && mgr.canUseFullScreenIntent();
    }

    /** rozmówca dla CallStyle: nazwa i, jeśli jest, zdjęcie */
    static Person osoba(String kto, Bitmap foto) {
        // The caller is marked important, and the photo is used as the avatar only when present.
        Person.Builder p = new Person.Builder().setName(kto).setImportant(true);
        if (foto != null) p.setIcon(IconCompat.createWithBitmap(foto));
        return p.build();
    }

    /** Pobiera zdjęcie rozmówcy z portalu i przycina je do koła; przy każdym kłopocie null. */
    static Bitmap zdjecie(String adres) {
        // Null, empty or non-portal addresses are never fetched.
        if (adres == null || adres.isEmpty() || !adres.startsWith(PORTAL)) return null;
        HttpURLConnection p = null;
        try {
            p = (HttpURLConnection) new URL(adres).openConnection();
            p.setConnectTimeout(2000);
            p.setReadTimeout(2000);
            // Rejects anything but HTTP 200 and declared bodies over 2 MiB; an undeclared length
            // (-1) passes this check.
            if (p.getResponseCode() != 200 || p.getContentLength() > 2 * 1024 * 1024) return null;
            Bitmap surowe;
            try (InputStream in = p.getInputStream()) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Decodes at half size in each dimension, e.g. an 800×600 image becomes 400×300.
                o.inSampleSize = 2;
                surowe = BitmapFactory.decodeStream(in, null, o);
            }
            if (surowe == null) return null;
            // Result is always a 192×192 round image.
            return kolo(surowe, 192);
        } catch (Throwable e) {
            return null;
        } finally {
            if (p != null) p.disconnect();
        }
    }

    /** Wycina środkowy kwadrat, skaluje do `bok` i maluje jako koło. */
    static Bitmap kolo(Bitmap zrodlo, int bok) {
        // Centered crop: for 400×300 the shorter side is 300, so the square starts at x 50, y 0.
        int krotszy = Math.min(zrodlo.getWidth(), zrodlo.getHeight());
        Bitmap kwadrat = Bitmap.createBitmap(zrodlo, (zrodlo.getWidth() - krotszy) / 2,
                (zrodlo.getHeight() - krotszy) / 2, krotszy, krotszy);
        Bitmap male = Bitmap.createScaledBitmap(kwadrat, bok, bok, true);
        // ARGB_8888 keeps the corners outside the circle transparent.
        Bitmap wynik = Bitmap.createBitmap(bok, bok, Bitmap.Config.ARGB_8888);
        Paint farba = new Paint(Paint.ANTI_ALIAS_FLAG);
        farba.setShader(new BitmapShader(male, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The circle is centered in the square and touches its edges; for bok 192 that is center
        // (96, 96), radius 96.
        new Canvas(wynik).drawCircle(bok / 2f, bok / 2f, bok / 2f, farba);
        return wynik;
    }

    /** Zamienia dzwonienie na ciche powiadomienie o nieodebranym połączeniu, z guzikiem "oddzwoń", gdy przyszedł. */
    public static void nieodebrany(Context ctx, Map<String, String> d) {
        zalozKanal(ctx);
        int tel = liczba(d.get("tel"));
        String kto = napis(d.get("body"), "");
        String adres = d.get("url");
        String tytul = napis(d.get("tytul_min"), "Nieodebrane połączenie");
        // Request code tel*8+3 stays clear of the three codes dzwon uses for the same call.
        PendingIntent naWejscie = PendingIntent.getActivity(ctx, tel * 8 + 3,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(Telefon.EXTRA_ADRES, adres),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Default priority and silent: the missed call is a notice, not a ring.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, KANAL)
                .setSmallIcon(R.drawable.ic_powiadomienie).setColor(ZLOTY)
                .setContentTitle(tytul).setContentText(kto)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(true)
                .setAutoCancel(true)
                .setContentIntent(naWejscie);
        String oddzwon = d.get("a_oddzwon"), oddzwonUrl = d.get("oddzwon_url");
        // The callback button is added only with a non-blank label and a callback URL starting
        // with PORTAL.
        if (oddzwon != null && !oddzwon.trim().isEmpty() && oddzwonUrl != null && oddzwonUrl.startsWith(PORTAL)) {
            PendingIntent naOddzwon = PendingIntent.getActivity(ctx, tel * 8 + 4,
                    new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(Telefon.EXTRA_ADRES, oddzwonUrl),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(0, oddzwon, naOddzwon);
        }
        // Removes the ringing notification (id tel) and posts the notice under a separate id, e.g.
        // tel 7 gives 900007, so the two never replace each other.
        NotificationManagerCompat.from(ctx).cancel(tel);
        NotificationManagerCompat.from(ctx).notify(900000 + tel, b.build());
    }

    public static final String EXTRA_KTO        = "rt_kto";
    public static final String EXTRA_ADRES      = "rt_adres";
    public static final String EXTRA_ODBIERZ    = "rt_odbierz";
    public static final String EXTRA_BEZ_OBRAZU = "rt_bez_obrazu";
    public static final String EXTRA_ODRZUC     = "rt_odrzuc";
    public static final String EXTRA_NIE_URL    = "rt_nie_url";
    public static final String EXTRA_TYTUL      = "rt_tytul";
    /**
     * Extra keys shared with EkranTelefonu, MainActivity and Odrzucenie.
     */
    public static final String EXTRA_TEL        = "rt_tel";       // id połączenia

    /** Dopisuje połączenie na początek listy zakończonych, żeby spóźniony push już nie dzwonił. */
    static synchronized void zapamietajKoniec(Context ctx, int tel) {
        // synchronized serializes the read-modify-write of the list; tel 0 and ids already listed
        // are skipped, so there are no duplicates.
        if (tel == 0 || skonczony(ctx, tel)) return;
        SharedPreferences p = ctx.getSharedPreferences("lanterex", Context.MODE_PRIVATE);
        // The new id goes first and older ones follow, up to SKONCZONE_ILE in total; e.g. "5,4"
        // plus 6 becomes "6,5,4", and with 30 stored the oldest is dropped.
        StringBuilder s = new StringBuilder(String.valueOf(tel));
        int ile = 1;
        for (String n : p.getString(SKONCZONE, "").split(",")) {
            // Empty pieces, such as the one from splitting an empty list, are skipped; continue
            // rather than break just stops appending once the cap is reached.
            if (n.isEmpty() || ile >= SKONCZONE_ILE) continue;
            s.append(',').append(n);
            ile++;
        }
        p.edit().putString(SKONCZONE, s.toString()).apply();
    }

    static boolean skonczony(Context ctx, int tel) {
        if (tel == 0) return false;
        // Wrapping the list in commas gives an exact match, so 12 is found in ",112,12," only as
        // ",12," and not inside 112.
        String lista = "," + ctx.getSharedPreferences("lanterex", Context.MODE_PRIVATE)
                .getString(SKONCZONE, "") + ",";
        return lista.contains("," + tel + ",");
    }

    /** pusty albo sam biały napis = zapas */
    private static String napis(String s, String zapas) {
        return (s == null || s.trim().isEmpty()) ? zapas : s;
    }

    static int liczba(String s) {
        // Null or non-numeric input, including overflow, yields 0.
        try { return s == null ? 0 : Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    /** adres wejścia z dopisanym `odbierz=1`; bez adresu sam portal */
    public static String zOdbieraniem(String adres) {
        if (adres == null) return PORTAL;
        // Appends with & when a query already exists, e.g. a?x=1 becomes a?x=1&odbierz=1, and a
        // becomes a?odbierz=1.
        return adres + (adres.contains("?") ? "&" : "?") + "odbierz=1";
    }

    /** to samo + flaga odbierania bez obrazu */
    public static String bezObrazu(String adres) {
        // zOdbieraniem always leaves a query string, so & is always right here.
        return zOdbieraniem(adres) + "&bez_obrazu=1";
    }

    /** Zdejmuje powiadomienie o połączeniu. */
    public static void schowaj(Context ctx, int tel) {
        // Cancels only id tel; a missed-call notice at 900000 + tel stays.
        NotificationManagerCompat.from(ctx).cancel(tel);
    }

    /** Zgłasza portalowi odrzucenie połączenia (POST z ciasteczkami WebView), w osobnym wątku. */
    public static void odrzuc(String nieUrl, int tel) {
        // Non-portal or missing addresses are ignored without reporting anything.
        if (nieUrl == null || !nieUrl.startsWith(PORTAL)) return;
        // Network work runs on a new thread, so the caller returns at once and never sees the
        // outcome.
        new Thread(() -> {
            HttpURLConnection p = null;
            try {
                p = (HttpURLConnection) new URL(nieUrl).openConnection();
                p.setRequestMethod("POST");
                p.setConnectTimeout(8000);
                p.setReadTimeout(8000);
                p.setDoOutput(true);
                p.setRequestProperty("Content-Type", "application/json");
                p.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                p.setRequestProperty("Origin", PORTAL);
                // Sends the WebView's portal cookies so the portal sees the same signed-in
                // session.
                String ciastka = CookieManager.getInstance().getCookie(PORTAL);
                if (ciastka != null) p.setRequestProperty("Cookie", ciastka);
                try (OutputStream out = p.getOutputStream()) {
                    // Body is JSON with only the call id, e.g. {"id":5}.
                    out.write(("{\"id\":" + tel + "}").getBytes("UTF-8"));
                }
                // Reading the response code completes the exchange; its value is not used.
                p.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (p != null) p.disconnect();
            }
        }).start();
    }
}
