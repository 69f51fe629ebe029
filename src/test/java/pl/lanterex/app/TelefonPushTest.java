/*
 * Feeds FCM-style data maps into the TelefonPush service with Pomoc.push and checks the
 * notifications it posts: channel, texts, tap and action intents, and the address carried in
 * Telefon.EXTRA_ADRES. The typ key selects the handling. wiadomosc and alarm give ordinary
 * notifications; telefon gives an incoming-call notification keyed by the tel number, which later
 * pushes for the same call can end or turn into a missed call. Malformed pushes must show nothing,
 * and a new token must reach the page through the plugin.
 */
package pl.lanterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pomoc.StronaWebView.class)
public class TelefonPushTest {

    /**
     * Taken from the same application context the service posts through, so it sees every
     * notification from these tests.
     */
    private final NotificationManager mgr = Pomoc.ctx().getSystemService(NotificationManager.class);

    @Test
    public void wiadomoscOtwieraSwojAdresIStoiObokInnej() {
        // The different tag values a and b keep the two notifications apart, so both stay active.
        Pomoc.push("typ", "wiadomosc", "title", "Nowa sprawa", "body", "Masz zadanie", "url", "https://portal.example/s/1", "tag", "a");
        Pomoc.push("typ", "wiadomosc", "title", "Druga", "url", "https://portal.example/s/2", "tag", "b");

        assertEquals(2, mgr.getActiveNotifications().length);
        Notification n = Pomoc.powiadomienie("Nowa sprawa");
        assertEquals(Wiadomosc.KANAL, n.getChannelId());
        assertEquals("Masz zadanie", n.extras.getString(Notification.EXTRA_TEXT));
        // The shadow exposes the intent wrapped in the PendingIntent, so the test can read the
        // target activity and the address extra.
        Intent stukniecie = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), stukniecie.getComponent().getClassName());
        assertEquals("https://portal.example/s/1", stukniecie.getStringExtra(Telefon.EXTRA_ADRES));
    }

    @Test
    public void alarmNaWaznymKanaleZAdresemAlboStronaGlowna() {
        Pomoc.push("typ", "alarm", "title", "Awaria", "url", "https://portal.example/status");
        // With no url, the tap intent carries "/" as its address.
        Pomoc.push("typ", "alarm", "title", "Bez adresu", "tag", "t");

        Notification n = Pomoc.powiadomienie("Awaria");
        assertEquals(Alarm.KANAL, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, mgr.getNotificationChannel(Alarm.KANAL).getImportance());
        assertEquals("https://portal.example/status",
                shadowOf(n.contentIntent).getSavedIntent().getStringExtra(Telefon.EXTRA_ADRES));
        assertEquals("/", shadowOf(Pomoc.powiadomienie("Bez adresu").contentIntent).getSavedIntent()
                .getStringExtra(Telefon.EXTRA_ADRES));
    }

    @Test
    public void telefonDzwoniPelnymEkranem() {
        // The tel value 41 becomes the notification id, which is why the test reads it back with
        // getNotification(41).
        Pomoc.push("typ", "telefon", "tel", "41", "body", "Anna", "url", "https://portal.example/r/41");

        Notification n = shadowOf(mgr).getNotification(41);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(Telefon.KANAL, n.getChannelId());
        assertEquals(EkranTelefonu.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // Action 0 goes to the Odrzucenie component. Action 1 opens the call address with
        // ?odbierz=1 appended.
        assertEquals(Odrzucenie.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("https://portal.example/r/41?odbierz=1",
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra(Telefon.EXTRA_ADRES));
    }

    @Test
    public void koniecGasiPolaczenieIPoznyPushJuzNieDzwoni() {
        Pomoc.push("typ", "telefon", "tel", "42", "url", "https://portal.example/r/42");
        // stan=koniec cancels the ringing notification. A later ringing push for the same call 42
        // posts nothing.
        Pomoc.push("typ", "telefon", "tel", "42", "url", "https://portal.example/r/42", "stan", "koniec");
        assertNull(shadowOf(mgr).getNotification(42));

        Pomoc.push("typ", "telefon", "tel", "42", "url", "https://portal.example/r/42");
        assertEquals(0, mgr.getActiveNotifications().length);
    }

    @Test
    public void poTerminieCichoNieodebraneZOddzwonieniemTylkoNaPortal() {
        // wazne_do is in Unix seconds, and now minus 60 s is already past, so these calls are
        // shown as missed instead of ringing.
        String minelo = String.valueOf(System.currentTimeMillis() / 1000 - 60);
        Pomoc.push("typ", "telefon", "tel", "43", "url", "https://portal.example/r/43", "wazne_do", minelo,
                "a_oddzwon", "Oddzwoń", "oddzwon_url", "https://portal.example/oddzwon/43");
        Pomoc.push("typ", "telefon", "tel", "44", "url", "https://portal.example/r/44", "wazne_do", minelo,
                "a_oddzwon", "Oddzwoń", "oddzwon_url", "https://obcy.example/oddzwon");
        Pomoc.push("typ", "telefon", "tel", "45", "url", "https://portal.example/r/45", "wazne_do", minelo,
                "a_oddzwon", " ", "oddzwon_url", "https://portal.example/oddzwon/45");

        assertNull(shadowOf(mgr).getNotification(43));
        // A missed call is posted under 900000 plus the tel number, so 43 gives 900043 rather than
        // the ringing id. It alerts only through a group summary, so the missed call itself stays
        // quiet.
        Notification n = shadowOf(mgr).getNotification(900043);
        assertNotNull(n);
        assertEquals(NotificationCompat.GROUP_ALERT_SUMMARY, NotificationCompat.getGroupAlertBehavior(n));
        assertEquals("https://portal.example/oddzwon/43",
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra(Telefon.EXTRA_ADRES));
        // The callback action needs both a non-blank label and an address on the portal. Call 44
        // points to another host and call 45 has a blank label, so neither gets any actions.
        assertNull(shadowOf(mgr).getNotification(900044).actions);
        assertNull(shadowOf(mgr).getNotification(900045).actions);
    }

    @Test
    public void nieszkodliweBledyNicNiePokazuja() {
        // An empty map, an unknown typ, a call without tel and a call without url must all be
        // ignored without throwing.
        Pomoc.push();
        Pomoc.push("typ", "nieznany", "tel", "46", "url", "https://portal.example/r/46");
        Pomoc.push("typ", "telefon", "url", "https://portal.example/r/47");
        Pomoc.push("typ", "telefon", "tel", "48");
        assertEquals(0, mgr.getActiveNotifications().length);
    }

    @Test
    public void stronaDostajeNowyToken() {
        // The token arrives before the activity exists, so it must be kept until the page asks for
        // it with the token call.
        Pomoc.usluga().onNewToken("token-7");
        MainActivity a = Pomoc.glowna(new Intent(Pomoc.ctx(), MainActivity.class));
        Pomoc.strona(a, "token", "{}");
        assertTrue(Pomoc.StronaWebView.skrypty.stream().anyMatch(s -> s.contains("\"wartosc\":\"token-7\"")));
    }
}
