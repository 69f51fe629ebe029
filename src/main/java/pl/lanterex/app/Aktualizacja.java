/*
 * Keeps the app on its newest build. It polls a JSON metadata file for the latest version code and
 * size, downloads a newer APK through DownloadManager, and hands the finished file to Instalator.
 * All progress lives in one private SharedPreferences file, so background threads, push messages
 * and activities coordinate only through keys such as the download id, the code being fetched, the
 * code fetched and the ready file URI. sprawdzWTle first runs dogladaj to settle any earlier
 * download, then odpytaj either finishes a ready install via dokoncz or enqueues a new download
 * via pobierz. One notification, refreshed by przypomnij, opens MainActivity with
 * EXTRA_AKTUALIZUJ, and posprzataj wipes the download and ready state once the installed build has
 * caught up.
 */
package pl.lanterex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class Aktualizacja {

    private Aktualizacja() {}

    // CO 5 MIN
    private static final long ODSTEP_MS = 5 * 60 * 1000;

    /**
     * Serves as both the notification id and the PendingIntent request code, so each new post
     * replaces the single update notification instead of adding another.
     */
    private static final int    POWIADOMIENIE     = 3000001;
    public static final String  KANAL             = "aktualizacja1";
    /**
     * zalozKanal deletes every channel listed here before it creates KANAL; while the list is
     * empty, nothing is deleted.
     */
    private static final String[] KANALY_STARE    = { };

    public static final String EXTRA_AKTUALIZUJ = "pl.lanterex.app.AKTUALIZUJ";
    /**
     * A stored URI here means a finished APK is waiting; naZadanie, dokoncz and stan all treat its
     * presence as "update ready".
     */
    private static final String GOTOWY_PLIK  = "wersja_gotowy_plik";
    /**
     * Written only when it is unset, so PRZYPOMNIJ_MS is measured from the moment the file first
     * became ready.
     */
    private static final String GOTOWY_OD    = "wersja_gotowy_od";
    private static final String POTWIERDZENIE = "wersja_potwierdzenie";
    /**
     * Counts automatic retries after a failed or short download; dogladaj retries only while the
     * count is below POBRAN_MAX, and udanePobranie resets it.
     */
    private static final String POBRAN_PROB   = "wersja_pobran_prob";
    private static final int    POBRAN_MAX    = 3;
    /**
     * PRZYPOMNIANO_O keeps the identity of the last posted reminder, either a version code or a
     * file URI, so przypomnij can skip reposting while that notification still shows.
     */
    private static final String PRZYPOMNIANO_KOD = "wersja_przypomniano";
    private static final String PRZYPOMNIANO_O   = "wersja_przypomniano_o";
    /**
     * Holds a short alphanumeric note: a failure cause, a class name or a progress figure. stan
     * reports it, and naZadanie reads a non-empty value as a sign that installing already went
     * wrong once.
     */
    private static final String POWOD            = "wersja_powod";
    /**
     * Optional title and body taken from a push payload; przypomnij falls back to string resources
     * when they are blank.
     */
    private static final String NAPIS_TYTUL = "wersja_napis_t";
    private static final String NAPIS_TRESC = "wersja_napis_b";

    /**
     * Time of the last metadata fetch that yielded a positive code; sprawdzWTle compares it
     * against ODSTEP_MS.
     */
    private static final String OSTATNIE_PYTANIE = "wersja_pytana";
    private static final String USTAWIENIA        = "lanterex";

    private static final long PRZYPOMNIJ_MS = 600000L;
    /**
     * An open-window marker older than ten minutes is treated as stale, even if oknoZamkniete was
     * never called.
     */
    private static final long OKNO_WAZNE_MS = 600000L;

    private static final String PLIK =
    "https://aktualizacje.example/apka/aplikacja.apk";

    // METRYCZKA NAJNOWSZEJ WERSJI
    private static final String METRYCZKA =
    "https://aktualizacje.example/apka/wersja.json";

    // ID POBIERANIA
    private static final String POBIERANIE = "wersja_pobieranie";
    /**
     * POBRANY_KOD is the code whose download completed, and POBIERANY_KOD is the code of the
     * download currently enqueued.
     */
    private static final String POBRANY_KOD = "wersja_pobrany_kod";
    private static final String OKNO_OD     = "wersja_okno_od";
    /**
     * Expected APK size from the metadata, which dogladaj compares with the bytes actually
     * received.
     */
    private static final String POBIERANY_BAJTOW = "wersja_pobierany_bajtow";

    private static final String POBIERANY_KOD  = "wersja_pobierany_kod";

    /**
     * Lets only one background check thread run at a time; sprawdzWTle claims it with
     * compareAndSet and releases it in finally.
     */
    private static final AtomicBoolean PYTAMY = new AtomicBoolean(false);

    static SharedPreferences ustawienia(Context ctx) {
    return ctx.getSharedPreferences(USTAWIENIA, Context.MODE_PRIVATE);
    }

    /**
     * Uses the long version code on API 28 and later and the legacy int before that. It returns 0
     * on any error, which makes any positive remote code look newer.
     */
    static long mojKod(Context ctx) {
        try {
            PackageInfo i =
            ctx.getPackageManager()
            .getPackageInfo(ctx.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? i.getLongVersionCode()
            : i.versionCode;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * getPackageArchiveInfo needs a filesystem path, so only file: URIs are read in place, and any
     * other URI, such as a content URI from DownloadManager, is first copied into a cache temp
     * file. It returns 0 for an empty string, an unreadable archive or another package's APK,
     * which dokoncz treats as nothing to install.
     */
    static long kodPaczki(Context ctx, String plik) {
        if (plik == null || plik.isEmpty()) return 0;

        Uri uri = Uri.parse(plik);
        String sciezka = "file".equals(uri.getScheme())
        ? uri.getPath()
        : null;

        File tmp = null;

        try {
            if (sciezka == null) {
                // The finally block deletes this copy whatever the outcome, including the early
                // return when the stream is null.
                tmp = File.createTempFile("wersja", ".apk",
                ctx.getCacheDir());
                try (InputStream in = ctx.getContentResolver()
                .openInputStream(uri);
                OutputStream out = new FileOutputStream(tmp)) {

                    if (in == null) return 0;
                    byte[] bufor = new byte[64 * 1024];
                    int n;

                    while ((n = in.read(bufor)) != -1)
                    out.write(bufor, 0, n);
                }

                sciezka = tmp.getAbsolutePath();
            }
            PackageInfo info = ctx.getPackageManager()
            .getPackageArchiveInfo(sciezka, 0);

            // The package name check ensures that only an archive of this same app can count as an
            // update.
            if (info == null
            || !ctx.getPackageName().equals(info.packageName))
            return 0;

            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.getLongVersionCode()
            : info.versionCode;

        } catch (Exception e) {
            return 0;

        } finally {
            if (tmp != null) {
                try { tmp.delete(); }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * Every entry point checks this gate first; as written it returns true, so none of them exit
     * early.
     */
    static boolean wolno() {
        return true;
    }

    static void sprawdz(Activity gdzie) {
         if (!wolno()) return;
        // Passing the application context keeps the background thread from referring to the
        // activity. This path also respects the five-minute interval.
        sprawdzWTle(gdzie.getApplicationContext(), false);
    }
    /**
     * Blank title or body values in the push are ignored, so earlier custom texts stay. The check
     * that follows skips the interval because a push signals news.
     */
    static void zPushu(Context ctx, Map<String, String> dane) {
        if (!wolno()) return;
        SharedPreferences.Editor e = ustawienia(ctx).edit();
        if (dane != null) {
            String t = dane.get("title");
            String b = dane.get("body");
            if (t != null && !t.trim().isEmpty()) e.putString(NAPIS_TYTUL, t);
            if (b != null && !b.trim().isEmpty()) e.putString(NAPIS_TRESC, b);
        }
        e.apply();

        sprawdzWTle(ctx, true);
}
    /**
     * Brings the stored download id up to date with DownloadManager. A missing row forgets the id,
     * and success either cleans up, retries a short file or hands the file on. Failure retries up
     * to the limit, and anything still running only records progress in POWOD.
     */
    static void dogladaj(Context ctx) {
        if (!wolno()) return;
        SharedPreferences u = ustawienia(ctx);
        long  id  = u.getLong(POBIERANIE, -1);
        if (id < 0) return;
        Cursor c = null;
        try {
            DownloadManager mgr = (DownloadManager)
            ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (mgr == null) return;
            c = mgr.query(new DownloadManager.Query().setFilterById(id));
            if (c == null || !c.moveToFirst()) {
            zapomnijPobieranie(ctx); return;
            }
            int stan = c.getInt(c.getColumnIndexOrThrow(
            DownloadManager.COLUMN_STATUS));
            if (stan == DownloadManager.STATUS_SUCCESSFUL) {
                long to = u.getLong(POBIERANY_KOD, 0);
                // For example, with to = 42 and build 42 already installed, the download is stale,
                // so everything is cleared.
                if (to > 0 && to <= mojKod(ctx)) { posprzataj(ctx); return; }

                long ma = u.getLong(POBIERANY_BAJTOW, 0);
                long zeszlo = c.getLong(c.getColumnIndexOrThrow(
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // The size check runs only when both counts are known. With 5000000 expected and
                // 4999000 received, the reason becomes "niepelny4999000z5000000", and the entry is
                // removed and fetched again.
                boolean zaMalo = (to > 0) && (ma > 0) && (zeszlo > 0)
                && (zeszlo != ma);
                if (zaMalo) {
                    final int prob = u.getInt(POBRAN_PROB, 0);
                    zapiszPowod(ctx, "niepelny" + zeszlo + "z" + ma);
                    try { mgr.remove(id); } catch (Exception ignored) { }
                    zapomnijPobieranie(ctx);
                    // With POBRAN_MAX = 3, attempts run at counts 0, 1 and 2; at 3 nothing is
                    // re-enqueued here, and the forgotten state lets the next odpytaj start over.
                    if (to > 0 && prob < POBRAN_MAX) {
                        ustawienia(ctx).edit()
                            .putInt(POBRAN_PROB, prob + 1).apply();
                        pobierz(ctx, to);
                    }
                    return;
                }
                // This yields a content URI, which kodPaczki later copies before reading.
                Uri plik = mgr.getUriForDownloadedFile(id);
                udanePobranie(ctx, plik, to);
                return;
            }
            if (stan == DownloadManager.STATUS_FAILED) {
                int czemu = c.getInt(c.getColumnIndexOrThrow(
                DownloadManager.COLUMN_REASON));
                long to = u.getLong(POBIERANY_KOD, 0);
                final int prob = u.getInt(POBRAN_PROB, 0);
                zapiszPowod(ctx, "pobieranie" + czemu);
                zapomnijPobieranie(ctx);
                if (to > 0 && prob < POBRAN_MAX) {
                    ustawienia(ctx).edit()
                        .putInt(POBRAN_PROB, prob + 1).apply();
                    pobierz(ctx, to);
                }
                return;
            }
            {
            // This branch covers running, pending or paused downloads. For example, 30 of 120
            // bytes records "25proc", and a paused download adds "stoi" plus its reason code.
            // Nothing is recorded while the total size is unknown.
            final long zeszlo = c.getLong(c.getColumnIndexOrThrow(
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            final long cale = c.getLong(c.getColumnIndexOrThrow(
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (cale > 0)
                zapiszPowod(ctx, (100L * zeszlo / cale) + "proc"
                    + (stan == DownloadManager.STATUS_PAUSED
                        ? "stoi" + c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_REASON)) : ""));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                try {
                c.close(); }
            catch (Exception ignored) { }
        }
    }
}

    /**
     * Registers a download enqueued elsewhere and first clears per-version state. A non-positive
     * kod removes POBIERANY_KOD, so dogladaj then sees to = 0, skips the installed and size
     * checks, and does not retry.
     */
    static void zarejestrujPobieranie(Context ctx, long id, long kod) {
        if (!wolno()) return;
        if (id < 0) return;
        nowaKartka(ctx);
        SharedPreferences.Editor e = ustawienia(ctx).edit()
            .putLong(POBIERANIE, id);
        if (kod > 0) e.putLong(POBIERANY_KOD, kod);
        else e.remove(POBIERANY_KOD);
        e.apply();
    }

    /**
     * Drops only the id and the pending code; POBRANY_KOD and the retry count survive.
     */
    private static void zapomnijPobieranie(Context ctx) {
        nowaKartka(ctx);
        ustawienia(ctx).edit().remove(POBIERANIE).remove(POBIERANY_KOD).apply();
    }

    /**
     * dogladaj runs on every call, even inside the interval, while the network fetch is throttled
     * unless pomijajOdstep is set. Resetting PYTAMY in finally keeps one exception from blocking
     * all later checks.
     */
    private static void sprawdzWTle(Context ctx, boolean pomijajOdstep) {
        if (!PYTAMY.compareAndSet(false, true)) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    dogladaj(ctx);
                    if (!pomijajOdstep) {
                        long od = System.currentTimeMillis()
                            - ustawienia(ctx).getLong(OSTATNIE_PYTANIE, 0);
                        if (od < ODSTEP_MS) return;
                    }
                    odpytaj(ctx);
                } finally { PYTAMY.set(false); }
            }
        }).start();
    }

    private static void odpytaj(Context ctx) {
        long[] mp = metryczka();
        long kod = mp[0];
        // A code of 0 means the fetch failed, so OSTATNIE_PYTANIE stays unchanged and the next
        // call may retry without waiting.
        if (kod <= 0) return;
        ustawienia(ctx).edit()
        .putLong(OSTATNIE_PYTANIE, System.currentTimeMillis()).apply();
        if (kod <= mojKod(ctx)) return;
        SharedPreferences u = ustawienia(ctx);
        // For example, with remote 42, installed 41 and POBRANY_KOD 42, the file is already here,
        // so the install is resumed instead of downloading again.
        if (u.getLong(POBRANY_KOD, 0) == kod) {
            dokoncz(ctx, false);
            return;
        }
        // The same code is already being fetched, so a second enqueue is avoided.
        if (u.getLong(POBIERANY_KOD, 0) == kod
                    && u.getLong(POBIERANIE, -1) >= 0) return;
        ustawienia(ctx).edit().putLong(POBIERANY_BAJTOW, mp[1]).apply();
        pobierz(ctx, kod);
}

  // POBIERZ METRYCZKĘ: KOD I ROZMIAR NAJNOWSZEJ APKI
private static long[] metryczka() {
    // The whole body is read into one string, then "kod" and "bajtow" are parsed, with missing
    // keys giving 0. Any error, including the eight-second timeouts, returns {0, 0}, which odpytaj
    // treats as no answer; no-cache asks intermediaries not to serve stale metadata.
    HttpURLConnection h = null;
    try {
        URL url = new URL(METRYCZKA);
        h = (HttpURLConnection) url.openConnection();
        h.setConnectTimeout(8000);
        h.setReadTimeout(8000);
        h.setRequestProperty("Cache-Control", "no-cache");
        try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(h.getInputStream(), "UTF-8"))) {
            StringBuilder s = new StringBuilder();
            for (String linia; (linia = r.readLine()) != null; ) s.append(linia);
            JSONObject j = new JSONObject(s.toString());
            return new long[]{ j.optLong("kod", 0), j.optLong("bajtow", 0) };
        }
    } catch (Exception e) {
        return new long[]{0, 0};
    } finally {
        if (h != null) h.disconnect();
    }
}

    private static void pobierz(Context ctx, long kod) {
        try {
            DownloadManager mgr = (DownloadManager)
                ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (mgr == null) return;
            // The file name and the "?v=" query both carry the version code, so each build gets
            // its own URL and destination, and any earlier file with that name is deleted first.
            String nazwa = "lanterex-" + kod + ".apk";
            try {
                File stary = new File(
                    ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), nazwa);
                if (stary.exists()) { stary.delete(); }
            } catch (Exception ignored) {}
            DownloadManager.Request z =
                new DownloadManager.Request(
                    Uri.parse(PLIK + "?v=" + kod))
                .setTitle(ctx.getString(R.string.app_name))
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setNotificationVisibility(
                    DownloadManager.Request
                    .VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(ctx,
                    Environment.DIRECTORY_DOWNLOADS, nazwa);

            // Clears ready and reminder state left from an earlier version before the new id is
            // stored.
            nowaKartka(ctx);
            long id = mgr.enqueue(z);
            ustawienia(ctx).edit()
                    .putLong(POBIERANIE, id)
                    .putLong(POBIERANY_KOD, kod)
                    .apply();
        } catch (Exception e) {
            // Only the exception's simple class name is kept, for example "SecurityException", so
            // stan can report why nothing was enqueued.
            zapiszPowod(ctx, e.getClass().getSimpleName());
        }
    }

    static void udanePobranie(Context ctx, Uri plik, long kod) {
        if (!wolno()) return;
        if (plik == null) return;
        // A kod of 0 leaves the existing POBRANY_KOD and retry count untouched.
        if (kod > 0)
            ustawienia(ctx).edit().putLong(POBRANY_KOD, kod)
                .remove(POBRAN_PROB).apply();
        gotowe(ctx, plik);
    }

    /**
     * Resets only per-version interface state; the download id and version codes are left for
     * callers to manage.
     */
    private static void nowaKartka(Context ctx) {
        ustawienia(ctx).edit()
            .remove(POTWIERDZENIE)
            .remove(GOTOWY_OD)
            .remove(GOTOWY_PLIK)
            .remove(POWOD)
            .remove(PRZYPOMNIANO_KOD)
            .remove(PRZYPOMNIANO_O)
            .remove(OKNO_OD)
            .apply();
    }

    /**
     * Stores the file, posts or refreshes the reminder and then tries an automatic install through
     * dokoncz.
     */
    static void gotowe(Context ctx, Uri plik) {
        if (!wolno()) return;
        if (plik == null) return;
        SharedPreferences u = ustawienia(ctx);
        SharedPreferences.Editor ed = u.edit()
                .putString(GOTOWY_PLIK, plik.toString());

        if (u.getLong(GOTOWY_OD, 0) <= 0) {
            // PIERWSZE GOTOWE PO POBRANIU: PROCENT Z dogladaj TO NIE POWÓD
            ed.putLong(GOTOWY_OD, System.currentTimeMillis()).remove(POWOD);
        }
        ed.apply();
        przypomnij(ctx);
        dokoncz(ctx, false);
    }

    /**
     * Returns true whenever a ready file exists, even when the install is deferred because of a
     * phone screen, a call or an open window; it returns false only when the gate is shut or
     * nothing is ready. A non-empty POWOD selects Instalator.staraDroga over zainstaluj.
     */
    static boolean naZadanie(Context ctx) {
        if (!wolno()) return false;
        SharedPreferences u = ustawienia(ctx);
        String plik = u.getString(GOTOWY_PLIK, null);
        if (plik == null) return false;
        if (EkranTelefonu.stoiKtorykolwiek() || Dzwiek.trwaRozmowa()) return true;
        if (oknoStoi(ctx)) return true;
        boolean juzSieOdbilo = !u.getString(POWOD, "").isEmpty();
        try {
            if (juzSieOdbilo) Instalator.staraDroga(ctx, Uri.parse(plik));
            else Instalator.zainstaluj(ctx, Uri.parse(plik), true);
        } catch (Exception ignored) { }
        return true;
    }

    // INSTALACJA APKI
    static void dokoncz(Context ctx, boolean naWierzchu) {
        // Reads the archive's own code, so a file no newer than the installed build, or an
        // unreadable one, triggers cleanup instead of an install. After the call and window
        // checks, naWierzchu only refreshes the reminder; otherwise the install launches unless
        // confirmation is pending or MainActivity is in front.
        if (!wolno()) return;
        SharedPreferences u = ustawienia(ctx);
        String plik = u.getString(GOTOWY_PLIK, null);
        if (plik == null) return;
        long wPaczce = kodPaczki(ctx, plik);
        if (wPaczce <= 0 || wPaczce <= mojKod(ctx)) {
            posprzataj(ctx);
            return;
        }
        // JEŚLI STOI EKRAN TELEFONU ALBO TRWA ROZMOWA, NIC NIE ROBIĘ
        if (EkranTelefonu.stoiKtorykolwiek() || Dzwiek.trwaRozmowa()) return;
        // JEŚLI OKNO JUŻ STOI TO NIE PODNOSZĘ GO DO GÓRY
        if (oknoStoi(ctx)) return;
        // For example, ready at t, now t plus eleven minutes and no confirmation pending, the
        // reminder is re-posted; przypomnij itself still skips it if the same one is showing.
        boolean czeka = u.getBoolean(POTWIERDZENIE, false);
        if (!czeka
                && System.currentTimeMillis()
                        - u.getLong(GOTOWY_OD, 0) > PRZYPOMNIJ_MS) {
            przypomnij(ctx);
        }
        if (naWierzchu) {
            przypomnij(ctx);
            return;
        }
        if (czeka) return;
        if (MainActivity.czyNaWierzchu()) return;
        try { Instalator.zainstaluj(ctx, Uri.parse(plik), false); }
        catch (Exception ignored) { }
    }

    // INSTALACJA CZEKA NA POTWIERDZENIE UŻYTKOWNIKA
    static void czekaNaPotwierdzenie(Context ctx) {
        // Once set, dokoncz stops launching installs and stan reports "czeka-"; nowaKartka or
        // posprzataj clears it.
        ustawienia(ctx).edit().putBoolean(POTWIERDZENIE, true).apply();
        przypomnij(ctx);
    }

    public static void zalozKanal(Context ctx) {
        if (!wolno()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr =
            ctx.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        // An existing channel returns early, so stale-channel deletion and creation happen only
        // once per install of the channel.
        if (mgr.getNotificationChannel(KANAL) != null) return;
        for (String stary : KANALY_STARE) mgr.deleteNotificationChannel(stary);
        NotificationChannel k = new NotificationChannel(KANAL,
            "Aktualizacje", NotificationManager.IMPORTANCE_DEFAULT);
        k.setDescription("Nowa wersja aplikacji Przyklad");
        mgr.createNotificationChannel(k);
    }

    private static void przypomnij(Context ctx) {
        SharedPreferences u = ustawienia(ctx);
        long kod = u.getLong(POBRANY_KOD, 0);
        // A reminder's identity is the downloaded version code or, when that is 0, the file URI.
        // The same identity with the notification still active means nothing is reposted.
        String id = kod > 0 ? Long.toString(kod)
                : u.getString(GOTOWY_PLIK, "");
        if (!id.isEmpty() && id.equals(u.getString(PRZYPOMNIANO_O, null))
                && juzWisi(ctx)) return;

        if (!id.isEmpty())
            u.edit().putString(PRZYPOMNIANO_O, id).apply();

        if (kod > 0)
            u.edit().putLong(PRZYPOMNIANO_KOD, kod).apply();

        zalozKanal(ctx);

        String tytul = u.getString(NAPIS_TYTUL, null);
        String tresc = u.getString(NAPIS_TRESC, null);
        if (tytul == null || tytul.trim().isEmpty())
            tytul = ctx.getString(R.string.akt_tytul);
        if (tresc == null || tresc.trim().isEmpty())
            tresc = ctx.getString(R.string.akt_tresc);

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extra.
        PendingIntent naWejscie = PendingIntent.getActivity(ctx,
            POWIADOMIENIE,
            new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_AKTUALIZUJ, true),
            PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder budowniczy = new NotificationCompat.Builder(ctx, KANAL)
            .setSmallIcon(R.drawable.ic_powiadomienie)
            .setColor(Telefon.ZLOTY)
            .setContentTitle(tytul)
            .setContentText(tresc)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(tresc))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(naWejscie);
        // A SecurityException from notify is swallowed; the keys written above stay in place.
        try { NotificationManagerCompat.from(ctx).notify(POWIADOMIENIE, budowniczy.build()); }
        catch (SecurityException ignored) { }
    }

    static void zapiszPowod(Context ctx, String powod) {
        // Non-alphanumerics are stripped, so "Illegal State!" becomes "IllegalState". Input that
        // strips to nothing is stored as an empty string, which reads as no reason.
        if (powod == null || powod.trim().isEmpty()) return;
        ustawienia(ctx).edit().putString(POWOD,
            powod.replaceAll("[^A-Za-z0-9]", "")).apply();
    }

    /**
     * Any error returns false, which makes przypomnij post again.
     */
    private static boolean juzWisi(Context ctx) {
        try {
            NotificationManager mgr =
                ctx.getSystemService(NotificationManager.class);
            if (mgr == null) return false;
            for (StatusBarNotification x: mgr.getActiveNotifications())
                if (x.getId() == POWIADOMIENIE) return true;
        } catch (Exception ignored) { }
        return false;
    }

    static void oknoPokazane(Context ctx) {
        ustawienia(ctx).edit().putLong(OKNO_OD, System.currentTimeMillis()).apply();
    }

    static void oknoZamkniete(Context ctx) {
        ustawienia(ctx).edit().remove(OKNO_OD).apply();
    }

    /**
     * For example, a window marked eleven minutes ago and never closed no longer counts as
     * standing.
     */
    static boolean oknoStoi(Context ctx) {
        long od = ustawienia(ctx).getLong(OKNO_OD, 0);
        return od > 0 && System.currentTimeMillis() - od < OKNO_WAZNE_MS;
    }

    /**
     * Removes the DownloadManager entry, clears every download, ready and reminder key, and
     * cancels the notification. The retry count, the push texts, the last check time and the
     * expected size are kept.
     */
    static void posprzataj(Context ctx) {
    try {
        DownloadManager mgr = (DownloadManager)
            ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = ustawienia(ctx).getLong(POBIERANIE, -1);
        if (mgr != null && id >= 0) mgr.remove(id);
    } catch (Exception ignored) { }
    ustawienia(ctx).edit()
        .remove(GOTOWY_PLIK)
        .remove(GOTOWY_OD)
        .remove(POTWIERDZENIE)
        .remove(POBIERANIE)
        .remove(POBRANY_KOD)
        .remove(POBIERANY_KOD)
        .remove(POWOD)
        .remove(PRZYPOMNIANO_KOD)
        .remove(PRZYPOMNIANO_O)
        .remove(OKNO_OD)
        .apply();
    try { NotificationManagerCompat.from(ctx).cancel(POWIADOMIENIE); }
    catch (Exception ignored) { }
    }

    /**
     * -1 means no download is tracked.
     */
    static long pobieranie(Context ctx) {
        return ustawienia(ctx).getLong(POBIERANIE, -1);
    }

    /**
     * 0 means no version is being fetched.
     */
    static long pobieranyKod(Context ctx) {
        return ustawienia(ctx).getLong(POBIERANY_KOD, 0);
    }

    /**
     * Builds a short status string, such as "gotowa-42", "czeka-42.niepelny10z20", "pobieram-43",
     * or empty when idle; a ready file takes precedence over a running download.
     */
    static String stan(Context ctx) {
        if (!wolno()) return "sklep";
        SharedPreferences u = ustawienia(ctx);
        String plik = u.getString(GOTOWY_PLIK, null);
        if (plik != null)
            return (u.getBoolean(POTWIERDZENIE, false) ? "czeka-" : "gotowa-")
                + u.getLong(POBRANY_KOD, 0)
                + ((u.getString(POWOD, "")).isEmpty() ? ""
                        : "." + u.getString(POWOD, ""));

        long id = u.getLong(POBIERANY_KOD, 0);
        if (id > 0 && u.getLong(POBIERANIE, -1) >= 0) return "pobieram-" + id;
        return "";
    }
}
