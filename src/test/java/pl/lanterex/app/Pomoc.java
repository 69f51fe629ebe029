package pl.lanterex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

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

    /** Ostatni adres, który aktywność otworzyła w WebView. */
    static String adres(MainActivity a) {
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    static void idz() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
