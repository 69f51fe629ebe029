package pl.lanterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import portal.SerwerPortalu;

/** Połączenie przychodzące: ekran, odbieranie, odrzucanie i zdjęcie rozmówcy. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PolaczenieTest {

    @Rule
    public final Pomoc.Portal portal = new Pomoc.Portal();
    private final NotificationManager mgr = Pomoc.ctx().getSystemService(NotificationManager.class);
    private android.media.MediaPlayer dzwonek;
    /** powiadomienie ostatniego połączenia, zanim ekran je zdjął */
    private Notification powiadomienie;

    @Before
    public void wstan() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(zrodlo -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((gracz, cien) -> dzwonek = gracz);
        // bez animacji pulsowania (wyłączone jak w ustawieniach telefonu): zegar testu idzie naprzód
        Settings.Global.putFloat(Pomoc.ctx().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
    }

    /** Push połączenia i ekran wystartowany przez pełnoekranową intencję jego powiadomienia. */
    private EkranTelefonu ekran(int tel, String... kv) {
        dzwoni(tel, kv);
        powiadomienie = shadowOf(mgr).getNotification(tel);
        Intent i = shadowOf(powiadomienie.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(EkranTelefonu.class, i).setup().get();
    }

    private void dzwoni(int tel, String... kv) {
        String[] dane = new String[kv.length + 6];
        System.arraycopy(new String[] {"typ", "telefon", "tel", String.valueOf(tel), "url",
                Telefon.PORTAL + "/rozmowa/" + tel}, 0, dane, 0, 6);
        System.arraycopy(kv, 0, dane, 6, kv.length);
        Pomoc.push(dane);
    }

    private static String napis(EkranTelefonu e, int id) {
        return ((TextView) e.findViewById(id)).getText().toString();
    }

    @Test
    public void ekranPokazujeRozmowceDzwoniIWibruje() {
        EkranTelefonu e = ekran(61, "body", "anna", "title", "Połączenie wideo", "a_open", "Tak", "a_nie", "Nie");

        assertEquals("anna", napis(e, R.id.tel_imie));
        assertEquals("A", napis(e, R.id.tel_litera));
        assertEquals("POŁĄCZENIE WIDEO", napis(e, R.id.tel_rodzaj));
        assertEquals("TAK", napis(e, R.id.tel_tak_napis));
        assertEquals("NIE", napis(e, R.id.tel_nie_napis));
        assertTrue(dzwonek.isPlaying());
        assertTrue(shadowOf(e.getSystemService(Vibrator.class)).isVibrating());
        EkranTelefonu.zamknij(61);
    }

    @Test
    public void odebranieNaEkranieOtwieraRozmoweIMilknie() {
        EkranTelefonu e = ekran(62);
        e.findViewById(R.id.tel_tak).performClick();

        assertEquals(Telefon.PORTAL + "/rozmowa/62?odbierz=1", Pomoc.otworz(shadowOf(e).getNextStartedActivity()));
        assertTrue(e.isFinishing());
        assertFalse(shadowOf(e.getSystemService(Vibrator.class)).isVibrating());
        assertFalse(dzwonek.isPlaying());
        assertNull(shadowOf(mgr).getNotification(62));
    }

    @Test
    public void bezObrazuTylkoPrzyWideo() {
        EkranTelefonu glos = ekran(63);
        assertEquals(View.GONE, glos.findViewById(R.id.tel_bez).getVisibility());
        EkranTelefonu.zamknij(63);

        EkranTelefonu e = ekran(64, "rodzaj", "wideo");
        assertEquals(View.VISIBLE, e.findViewById(R.id.tel_bez).getVisibility());
        e.findViewById(R.id.tel_bez).performClick();
        assertEquals(Telefon.PORTAL + "/rozmowa/64?odbierz=1&bez_obrazu=1",
                Pomoc.otworz(shadowOf(e).getNextStartedActivity()));
    }

    @Test
    public void odrzucenieNaEkranieZglaszaIKonczyPolaczenie() throws Exception {
        EkranTelefonu e = ekran(65, "nie_url", Telefon.PORTAL + "/rozmowa/65/nie");
        e.findViewById(R.id.tel_nie).performClick();

        SerwerPortalu.Post p = portal.serwer.post(5000);
        assertEquals("/rozmowa/65/nie", p.sciezka);
        assertEquals("{\"id\":65}", p.tresc);
        assertTrue(e.isFinishing());
        dzwoni(65);
        assertNull(shadowOf(mgr).getNotification(65));
    }

    @Test
    public void odrzucenieZPowiadomieniaZglaszaIZdejmujePowiadomienieIEkran() throws Exception {
        dzwoni(66, "nie_url", Telefon.PORTAL + "/rozmowa/66/nie");
        shadowOf(mgr).getNotification(66).actions[0].actionIntent.send();
        Pomoc.idz();
        assertEquals("{\"id\":66}", portal.serwer.post(5000).tresc);
        assertNull(shadowOf(mgr).getNotification(66));

        EkranTelefonu e = ekran(67);
        powiadomienie.actions[0].actionIntent.send();
        Pomoc.idz();
        assertTrue(e.isFinishing());
        assertFalse(EkranTelefonu.stoiKtorykolwiek());
    }

    @Test
    public void odebranieZPowiadomieniaOtwieraRozmoweIZdejmujePowiadomienieIEkran() throws Exception {
        dzwoni(68);
        Intent odbierz = shadowOf(shadowOf(mgr).getNotification(68).actions[1].actionIntent).getSavedIntent();
        assertEquals(Telefon.PORTAL + "/rozmowa/68?odbierz=1", Pomoc.otworz(odbierz));
        assertNull(shadowOf(mgr).getNotification(68));

        EkranTelefonu e = ekran(69);
        Pomoc.otworz(shadowOf(powiadomienie.actions[1].actionIntent).getSavedIntent());
        assertTrue(e.isFinishing());
    }

    @Test
    public void bezOdpowiedziEkranZamykaSiePo45s() throws Exception {
        // telefon na wibracjach: bez zapętlonego dzwonka w zegarze testu
        Pomoc.ctx().getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        EkranTelefonu e = ekran(70, "nie_url", Telefon.PORTAL + "/rozmowa/70/nie");
        assertEquals("?", napis(e, R.id.tel_litera));

        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        assertFalse(e.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(e.isFinishing());
        assertTrue(Telefon.skonczony(e, 70));
        assertNull(portal.serwer.post(500));
    }

    @Test
    public void zdjecieZPortaluOkragle192px() throws Exception {
        Bitmap foto = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        foto.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(Pomoc.pliki.resolve("anna.png").toFile())) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dzwoni(71, "body", "Anna", "zdjecie", Telefon.PORTAL + "/anna.png");
        // system zmniejsza obrazek w powiadomieniu; koło zostaje
        Bitmap kolo = zdjecie(shadowOf(mgr).getNotification(71));
        assertEquals(0, kolo.getPixel(1, 1) >>> 24);
        assertEquals(0xFF3366CC, kolo.getPixel(kolo.getWidth() / 2, kolo.getHeight() / 2));
        assertEquals(192, Telefon.zdjecie(Telefon.PORTAL + "/anna.png").getWidth());

        dzwoni(72, "body", "Obcy", "zdjecie", "https://obcy.example/anna.png");
        dzwoni(73, "body", "Brak", "zdjecie", Telefon.PORTAL + "/nie-ma.png");
        assertNull(zdjecie(shadowOf(mgr).getNotification(72)));
        assertNull(zdjecie(shadowOf(mgr).getNotification(73)));
    }

    /** Zdjęcie rozmówcy z powiadomienia: w CallStyle ikona osoby, bez niego duża ikona. */
    private static Bitmap zdjecie(Notification n) {
        android.app.Person osoba = n.extras.getParcelable(Notification.EXTRA_CALL_PERSON, android.app.Person.class);
        Icon ikona = osoba != null && osoba.getIcon() != null ? osoba.getIcon() : n.getLargeIcon();
        return ikona == null ? null : ikona.getBitmap();
    }
}
