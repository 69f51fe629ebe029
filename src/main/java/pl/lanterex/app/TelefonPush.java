package pl.lanterex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Odbiór wiadomości push: rozdziela je według pola "typ". */
public class TelefonPush extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage wiadomosc) {
        Map<String, String> d = wiadomosc.getData();
        if (d == null || d.isEmpty()) return;

        String typ = d.get("typ");
        // A missing or bad "tel" gives 0, which the "telefon" branch rejects.
        int tel = liczba(d.get("tel"));
        String adres = d.get("url");

        if ("wiadomosc".equals(typ)) {
            Wiadomosc.pokaz(this, d);
            return;
        }
        if ("aktualizacja".equals(typ)) {
            Aktualizacja.zPushu(getApplicationContext(), d);
            return;
        }
        if ("alarm".equals(typ)) {
            Alarm.pokaz(getApplicationContext(), d);
            return;
        }
        // A call push needs a non-zero id and an address. Other or unknown types are dropped.
        if (!"telefon".equals(typ) || tel == 0 || adres == null) return;

        // połączenie się skończyło: gasimy ekran i powiadomienie
        if ("koniec".equals(d.get("stan"))) {
            // The end is remembered before hiding, so a ring push for this call that arrives later
            // is ignored by `dzwon`.
            Telefon.zapamietajKoniec(this, tel);
            Telefon.schowaj(this, tel);
            EkranTelefonu.zamknij(tel);
            return;
        }
        // push przyszedł po terminie: zamiast dzwonić, pokazujemy nieodebrane
        long wazneDo = dluga(d.get("wazne_do"));
        // "wazne_do" is in seconds, so the current time is divided by 1000 before comparing. A
        // value of 0 (missing or bad) means there is no deadline.
        if (wazneDo > 0 && System.currentTimeMillis() / 1000 > wazneDo) {
            Telefon.nieodebrany(this, d);
            return;
        }

        Telefon.dzwon(this, d);
    }

    private static int liczba(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); }
        catch (Exception e) { return 0; }
    }

    /** liczba typu long ("wazne_do" to czas uniksowy w sekundach); błąd = 0 */
    private static long dluga(String s) {
        try { return s == null ? 0 : Long.parseLong(s.trim()); }
        catch (Exception e) { return 0; }
    }

    /** Zapamiętuje nowy token FCM. */
    @Override
    public void onNewToken(String token) {
        // Stored under "fcm"; the page reads it through Wtyczka.token.
        getSharedPreferences("lanterex", MODE_PRIVATE).edit().putString("fcm", token).apply();
    }
}
