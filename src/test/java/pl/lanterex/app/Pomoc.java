package pl.lanterex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        // The WebView package has to be set before setup(), which creates, starts and resumes the
        // activity in one call.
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
        // Values are read in key/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) dane.put(kv[i], kv[i + 1]);
        usluga().onMessageReceived(new RemoteMessage(dane));
    }

    static TelefonPush usluga() {
        // Each call builds and creates a new service instance, so nothing kept on an instance
        // carries over to the next push.
        return Robolectric.buildService(TelefonPush.class).create().get();
    }

    /** Pokazane powiadomienie o danym tytule. */
    static Notification powiadomienie(String tytul) {
        for (StatusBarNotification s : ctx().getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Returns the first match only. A null tytul throws NullPointerException, and a
            // notification with no title never matches.
            if (tytul.equals(s.getNotification().extras.getString(Notification.EXTRA_TITLE))) return s.getNotification();
        }
        throw new AssertionError("brak powiadomienia " + tytul);
    }

    /** Katalog plików portalu bieżącego testu. */
    static Path pliki;

    /** Zastępczy portal na czas testu (@Rule), z nowym, pustym katalogiem plików. */
    static final class Portal extends ExternalResource {
        SerwerPortalu serwer;

        @Override
        protected void before() throws Exception {
            // The static pliki is replaced here for every test, so it points at the directory of
            // the test now running.
            pliki = Files.createTempDirectory("portal");
            serwer = new SerwerPortalu(pliki);
        }

        @Override
        protected void after() {
            serwer.close();
        }
    }

    /** Wywołanie wtyczki ze strony, tak jak przychodzi przez "androidBridge"; czeka na jego skutki. */
    static void strona(MainActivity a, String metoda, String opcje) {
        MessageHandler most = (MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // opcje is inserted as raw JSON and metoda is not escaped, so callers must pass a valid
        // JSON value and a plain method name.
        most.postMessage("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"Wtyczka\","
                + "\"methodName\":\"" + metoda + "\",\"options\":" + opcje + "}");
        // wtyczka chodzi w wątku mostu: gdy kolejny wpis tego wątku ruszy, wywołanie jest skończone
        CountDownLatch koniec = new CountDownLatch(1);
        a.getBridge().execute(koniec::countDown);
        try {
            koniec.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Then runs whatever the call left in the main thread's queue.
        idz();
    }

    /** WebView, który zapamiętuje każdy skrypt wysłany do strony. */
    @Implements(WebView.class)
    public static class StronaWebView extends ShadowWebView {
        static final List<String> skrypty = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String skrypt, ValueCallback<String> odpowiedz) {
            skrypty.add(skrypt);
            // Passes the call on, so the shadow's own handling still happens.
            super.evaluateJavascript(skrypt, odpowiedz);
        }
    }

    /** Wykonuje wszystko, co czeka w kolejce wątku głównego. */
    static void idz() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
