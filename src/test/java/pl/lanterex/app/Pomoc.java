package pl.lanterex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import portal.SerwerPortalu;

/** Wspólne przygotowanie testów: telefon z WebView i start aktywności. */
final class Pomoc {

    private Pomoc() {}

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Startuje MainActivity z intencją, na telefonie z pakietem WebView. */
    static MainActivity glowna(Intent i) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** Adres, który MainActivity otwiera w WebView po starcie z tą intencją. */
    static String otworz(Intent i) {
        return adres(glowna(i));
    }

    /** Ostatni adres, który aktywność otworzyła w WebView. */
    static String adres(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    /** Push z danymi jak z FCM (klucz, wartość, ...), podany usłudze aplikacji. */
    static void push(String... kv) {
        Map<String, String> dane = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) dane.put(kv[i], kv[i + 1]);
        usluga().onMessageReceived(new RemoteMessage(dane));
    }

    static TelefonPush usluga() {
        return Robolectric.buildService(TelefonPush.class).create().get();
    }

    /** Pokazane powiadomienie o danym tytule. */
    static Notification powiadomienie(String tytul) {
        for (StatusBarNotification s : ctx().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tytul.equals(s.getNotification().extras.getString(Notification.EXTRA_TITLE))) return s.getNotification();
        }
        throw new AssertionError("brak powiadomienia " + tytul);
    }

    /** Akcja powiadomienia o połączeniu: 0 odrzuć, 1 odbierz. */
    static PendingIntent akcja(Notification n, int ktora) {
        return n.actions[ktora].actionIntent;
    }

    /** Katalog plików ostatnio postawionego portalu. */
    static Path pliki;

    /** Zastępczy portal z nowym, pustym katalogiem plików. */
    static SerwerPortalu portal() throws Exception {
        pliki = Files.createTempDirectory("portal");
        return new SerwerPortalu(pliki);
    }

    static void idz() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
