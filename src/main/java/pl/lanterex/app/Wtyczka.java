package pl.lanterex.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/** Wejście strony do kodu telefonu: dźwięk rozmowy (Dzwiek), napisy (Napisy), stan aktualizacji i token push. */
@CapacitorPlugin(name = "Wtyczka")
public class Wtyczka extends Plugin {

    @PluginMethod
    public void start(PluginCall w) {
        Dzwiek.start(getActivity(), w.getBoolean("wideo", false));
        w.resolve();
    }

    @PluginMethod
    public void rodzaj(PluginCall w) {
        Dzwiek.rodzaj(getActivity(), w.getBoolean("wideo", false));
        w.resolve();
    }

    @PluginMethod
    public void rozmowa(PluginCall w) {
        Dzwiek.rozmowa(getActivity(), w.getBoolean("glosnik", false));
        w.resolve();
    }

    @PluginMethod
    public void wybierz(PluginCall w) {
        Dzwiek.wybierz(getActivity(), w.getString("co", ""));
        w.resolve();
    }

    @PluginMethod
    public void koniec(PluginCall w) {
        Dzwiek.koniec(getActivity());
        w.resolve();
    }

    @PluginMethod
    public void wyjscie(PluginCall w) {
        oddaj(w, Dzwiek.wyjscie(getActivity()));
    }

    @PluginMethod
    public void wyjscia(PluginCall w) {
        oddaj(w, Dzwiek.wyjscia(getActivity()));
    }

    @PluginMethod
    public void dziennikStart(PluginCall w) {
        Dzwiek.dziennikStart(getActivity());
        w.resolve();
    }

    @PluginMethod
    public void dziennik(PluginCall w) {
        oddaj(w, Dzwiek.dziennik(getActivity(), w.getBoolean("koniec", false)));
    }

    @PluginMethod
    public void umie(PluginCall w) {
        oddaj(w, Napisy.umie(getActivity()));
    }

    @PluginMethod
    public void wlacz(PluginCall w) {
        Napisy.wlacz(getActivity(), w.getString("jezyk"));
        w.resolve();
    }

    @PluginMethod
    public void wylacz(PluginCall w) {
        Napisy.wylacz(getActivity());
        w.resolve();
    }

    @PluginMethod
    public void stan(PluginCall w) {
        oddaj(w, Aktualizacja.stan(getContext()));
    }

    /** Token FCM zapisany przez TelefonPush.onNewToken; portal kieruje nim pushe do tego telefonu. */
    @PluginMethod
    public void token(PluginCall w) {
        oddaj(w, getContext().getSharedPreferences("lanterex", Context.MODE_PRIVATE).getString("fcm", null));
    }

    /** Odpowiedź dla strony: { wartosc: ... }, brak jako null */
    private static void oddaj(PluginCall w, Object wartosc) {
        JSObject wynik = new JSObject();
        wynik.put("wartosc", wartosc == null ? JSONObject.NULL : wartosc);
        w.resolve(wynik);
    }
}
