package pl.lanterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDownloadManager;

/** Samoaktualizacja: metryczka z serwera, pobranie, sprawdzenie paczki i instalacja. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AktualizacjaTest {

    @Rule
    public final Pomoc.Portal portal = new Pomoc.Portal();
    private final DownloadManager dm = Pomoc.ctx().getSystemService(DownloadManager.class);

    private static byte[] wydanie(String nazwa) throws Exception {
        return Files.readAllBytes(Paths.get("target/wydania", nazwa + ".apk"));
    }

    /** Serwer aktualizacji podaje metryczkę z danym kodem; przychodzi push "aktualizacja". */
    private long pushZKodem(long kod) throws Exception {
        Files.createDirectories(Pomoc.pliki.resolve("apka"));
        Files.write(Pomoc.pliki.resolve("apka/wersja.json"), ("{\"kod\":" + kod + ",\"bajtow\":"
                + wydanie("pl.lanterex.app-67").length + "}").getBytes(StandardCharsets.UTF_8));
        Pomoc.push("typ", "aktualizacja", "title", "Wersja 3.46", "body", "Stuknij, by zainstalować");
        czekaj(() -> Aktualizacja.pobieranie(Pomoc.ctx()) >= 0);
        return Aktualizacja.pobieranie(Pomoc.ctx());
    }

    /** Pobieranie skończone: dana paczka stoi pod adresem pobranego pliku. */
    private void pobrano(long id, String nazwa) throws Exception {
        byte[] apk = wydanie(nazwa);
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        r.setBytesSoFar(apk.length);
        shadowOf(Pomoc.ctx().getContentResolver())
                .registerInputStreamSupplier(dm.getUriForDownloadedFile(id), () -> new ByteArrayInputStream(apk));
        Pomoc.ctx().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Pomoc.idz();
    }

    private static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        for (int i = 0; i < 500 && !warunek.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(warunek.getAsBoolean());
    }

    /** Ostatnia intencja, którą sesja instalacji odesłała do Instalatora. */
    private static Intent odpowiedzInstalatora() {
        Intent ostatnia = null;
        for (Intent i : shadowOf(Pomoc.ctx()).getBroadcastIntents()) {
            if (i.getComponent() != null && Instalator.class.getName().equals(i.getComponent().getClassName())) ostatnia = i;
        }
        return ostatnia;
    }

    @Test
    public void pushZaczynaPobieranieNowejWersji() throws Exception {
        long id = pushZKodem(67);
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
        assertEquals("https://aktualizacje.example/apka/aplikacja.apk?v=67", r.getUri().toString());
        File cel = new File(Pomoc.ctx().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lanterex-67.apk");
        assertEquals(Uri.fromFile(cel), r.getDestination());
    }

    @Test
    public void pobranaPaczkaPrzypominaAStuknieciePokazujeOknoInstalacji() throws Exception {
        pobrano(pushZKodem(67), "pl.lanterex.app-67");
        Notification n = shadowOf(Pomoc.ctx().getSystemService(NotificationManager.class)).getNotification(3000001);
        assertEquals("Wersja 3.46", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stuknij, by zainstalować", n.extras.getString(Notification.EXTRA_TEXT));

        Pomoc.glowna(shadowOf(n.contentIntent).getSavedIntent());
        Pomoc.idz();
        assertFalse(Pomoc.ctx().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        Intent odpowiedz = odpowiedzInstalatora();
        Intent okno = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Pomoc.ctx().sendBroadcast(new Intent(odpowiedz)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, okno));
        Pomoc.idz();
        assertEquals(okno.getAction(), shadowOf(Pomoc.ctx()).getNextStartedActivity().getAction());
        assertTrue(Aktualizacja.oknoStoi(Pomoc.ctx()));
    }

    @Test
    public void nieudanaInstalacjaZostawiaPowodANastepneStuknieciePodajePlikStaraDroga() throws Exception {
        pobrano(pushZKodem(67), "pl.lanterex.app-67");
        Notification n = shadowOf(Pomoc.ctx().getSystemService(NotificationManager.class)).getNotification(3000001);
        Pomoc.glowna(shadowOf(n.contentIntent).getSavedIntent());
        Pomoc.idz();
        Pomoc.ctx().sendBroadcast(new Intent(odpowiedzInstalatora())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        Pomoc.idz();
        assertEquals("gotowa-67.instalacja3", Aktualizacja.stan(Pomoc.ctx()));

        shadowOf(Pomoc.ctx()).clearNextStartedActivities();
        shadowOf(Pomoc.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Pomoc.glowna(shadowOf(n.contentIntent).getSavedIntent());
        Intent okno = shadowOf(Pomoc.ctx()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, okno.getAction());
        assertEquals("application/vnd.android.package-archive", okno.getType());
        assertEquals("content://pl.lanterex.app.pliki/aktualizacja/aktualizacja.apk", okno.getData().toString());
        assertTrue((okno.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void serwerBezNowszegoKoduNicNiePobiera() throws Exception {
        Files.createDirectories(Pomoc.pliki.resolve("apka"));
        Files.write(Pomoc.pliki.resolve("apka/wersja.json"), "{\"kod\":66}".getBytes(StandardCharsets.UTF_8));
        Pomoc.push("typ", "aktualizacja");
        czekaj(() -> Aktualizacja.ustawienia(Pomoc.ctx()).getLong("wersja_pytana", 0) > 0);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals("", Aktualizacja.stan(Pomoc.ctx()));
    }

    @Test
    public void obcaAlboStarszaPaczkaNieInstalujeSieINieZostawiaSladu() throws Exception {
        for (String nazwa : new String[] {"pl.lanterex.inna-67", "pl.lanterex.app-65"}) {
            pobrano(pushZKodem(67), nazwa);
            assertEquals("", Aktualizacja.stan(Pomoc.ctx()));
            assertNull(shadowOf(Pomoc.ctx().getSystemService(NotificationManager.class)).getNotification(3000001));
            assertTrue(Pomoc.ctx().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }

    @Test
    public void nieudanePobieranieNajwyzejTrzyRazyJeszcze() throws Exception {
        long id = pushZKodem(67);
        for (int proba = 1; proba <= 4; proba++) {
            shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            // to, co przy powrocie do aplikacji (MainActivity.onResume -> sprawdz) robi wątek w tle
            Aktualizacja.dogladaj(Pomoc.ctx());
            id = Aktualizacja.pobieranie(Pomoc.ctx());
        }
        assertEquals(-1, id);
        assertEquals(4, shadowOf(dm).getRequestCount());
    }
}
