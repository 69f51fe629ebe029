/*
 * Keeps a call's audio on the intended output on Android, with the audio work posted to one
 * main-looper Handler. start and rodzaj record the call kind and its default (video goes to the
 * speaker). rozmowa sets communication mode, applies the output with delayed retries, registers
 * device and communication-device listeners once, takes audio focus and restarts a one-second
 * watchdog. wybierz stores a button choice, and koniec tears everything down. The target comes
 * from docelowe, and the watchdog and the listener share one correction counter of 10 per
 * 30-second window; a capped text log with half-second samples runs from dziennikStart until
 * dziennik(a, true).
 */
package pl.lanterex.app;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Sterowanie wyjściem dźwięku rozmowy - Android.
 *
 * Trzymane są dwie rzeczy:
 *  - rodzaj rozmowy (wideo / głos) — bo od niego zależy domyślne wyjście,
 *  - wybór wyjścia, którego człowiek dokonał guzikiem.
 *
 * Strażnik wie, co ma być, więc zmianę (słuchawki, inna apka) prostuje sam,
 * a stronie mówi, na czym rozmowa stoi. Wszystko chodzi na wątku głównym (Handler).
 */
public final class Dzwiek {

    /**
     * The output names used both as the values the page passes to wybierz and as the strings
     * reported back through rtWyjscie; nazwa maps device types onto them.
     */
    public static final String GLOSNIK = "glosnik";
    public static final String BT = "bt";
    public static final String PRZEWOD = "przewod";
    public static final String UCHO = "ucho";

    /**
     * Main-looper handler on which the watchdog, the log sampler, the retries and the registered
     * audio callbacks run; koniec drops every pending callback on it at once.
     */
    private static final Handler WATEK = new Handler(Looper.getMainLooper());
    /**
     * Last activity handed in, replaced by start, rozmowa, straznik and dziennikStart; the
     * watchdog and sampler stop rescheduling once it has been collected.
     */
    private static WeakReference<Activity> okno = new WeakReference<>(null);

    // ---- stan (czyta i pisze wyłącznie ten plik) ----

    /** Czas startu rozmowy (ms). 0 = nie ma rozmowy. Rozmowa żyje do koniec() albo ROZMOWA_MAX_MS. */
    private static volatile long rozmowaOd = 0;
    /** Czy to rozmowa wideo. */
    private static volatile boolean wideo = false;
    /** Czy rozmowę trzymamy na głośniku (domyślnie: wideo → głośnik). */
    private static volatile boolean chceGlosnik = false;
    /** Co JAWNIE wybrał człowiek ("" = nic). */
    private static volatile String reczne = "";
    /** Ile poprawek zrobiono w bieżącym oknie. */
    private static volatile int poprawek = 0;
    /** Kiedy ruszyło okno liczenia poprawek. */
    private static volatile long oknoOd = 0;
    /** Opóźnienia kolejnych prób ustawienia wyjścia (ms). */
    private static final long[] PROBY_MS = { 0, 250, 600, 1200, 2500, 4000 };
    /** Co ile strażnik sprawdza stan. */
    private static final long STRAZNIK_MS = 1000;
    /** Najwyżej tyle poprawek w jednym oknie. */
    private static final int POPRAWEK_NAJWYZEJ = 10;
    /** Długość okna liczenia poprawek. */
    private static final long OKNO_POPRAWEK_MS = 30_000;
    /** Po tym czasie od startu dziennika próbka trafia do niego tylko przy zmianie. */
    private static final long DZIENNIK_MAX_MS = 150_000;
    /** Najdłuższy czas rozmowy. */
    private static final long ROZMOWA_MAX_MS = 4 * 60 * 60 * 1000;
    /** Najwięcej wierszy w dzienniku. */
    private static final int DZIENNIK_WIERSZY = 3000;

    /** Ostatni opis próbki (żeby nie powtarzać go w dzienniku). */
    private static String dzOstatnia = "";

    /**
     * Interval between log samples in ms; with DZIENNIK_MAX_MS this gives 150000 / 500 = 300
     * unconditional samples before only changes are written.
     */
    private static final long PROBKA_MS = 500;
    /** Bufor dziennika. */
    private static final StringBuilder DZ = new StringBuilder();
    /**
     * Lines appended since the last dziennikStart, read and written under the DZ lock; dz stops
     * appending at DZIENNIK_WIERSZY.
     */
    private static int dzWierszy = 0;
    /**
     * Log start time; 0 makes dz ignore everything, so nothing is logged before the first
     * dziennikStart.
     */
    private static volatile long dzOd = 0;
    /**
     * Keeps PROBKA re-posting itself; cleared by dziennik(a, true) or by PROBKA when the activity
     * is gone.
     */
    private static volatile boolean dzProbki = false;
    /** Co ostatnio powiedziano stronie (stan wyjścia). */
    private static String powiedziane = "";
    /** Czy trwa rozmowa GSM (tryb w rozmowie albo dzwonienie). */
    private static volatile boolean gsm = false;

    /**
     * Watchdog that calls pilnuj once a second and stops rescheduling when the activity is gone or
     * trwaRozmowa turns false, so it ends after koniec or after ROZMOWA_MAX_MS on its own; an
     * exception from pilnuj is swallowed so one failing audio call does not end the loop.
     */
    private static final Runnable STRAZNIK = new Runnable() {
        @Override public void run() {
            Activity a = okno.get();
            if (a == null || !trwaRozmowa()) return;
            AudioManager am = menedzer(a);
            if (am != null) {
                try {
                    pilnuj(a, am);
                } catch (Exception ignored) {
                    //
                }
            }
            WATEK.postDelayed(this, STRAZNIK_MS);
        }
    };

    /** Co PROBKA_MS zapisuje opis stanu do dziennika, póki dzProbki. */
    private static final Runnable PROBKA = new Runnable() {
        @Override public void run() {
            Activity a = okno.get();
            if (a == null || !dzProbki) {
                dzProbki = false;
                return;
            }
            // Example: at 100 s after the log start every sample is written; at 200 s a sample is
            // written only when its description differs from the previous one.
            boolean tylkoZmiana = System.currentTimeMillis() - dzOd > DZIENNIK_MAX_MS;
            AudioManager am = menedzer(a);
            if (am != null) {
                try {
                    String o = opis(am);
                    if (!tylkoZmiana || !o.equals(dzOstatnia)) dz("probka " + o);
                    // Updated whether or not the line was written, so the comparison is always
                    // against the latest sample.
                    dzOstatnia = o;
                } catch (Exception e) {
                    dz("probka blad " + e.getClass().getSimpleName());
                }
            }
            WATEK.postDelayed(this, PROBKA_MS);
        }
    };

    private Dzwiek() {}

    public static boolean wideo() { return wideo; }
    /**
     * A call counts as running from rozmowaOd for ROZMOWA_MAX_MS, that is 4 * 60 * 60 * 1000 =
     * 14,400,000 ms; rozmowaOd = 0 means none.
     */
    public static boolean trwaRozmowa() { return rozmowaOd > 0 && System.currentTimeMillis() - rozmowaOd < ROZMOWA_MAX_MS; }
    /**
     * Begins or re-reports a call. Only when no call is running does it restart the log, take the
     * speaker default from the kind and clear the manual choice. For a call already running only
     * the kind is updated before the output is reapplied.
     */
    public static void start(Activity a, boolean zObrazem) {
        okno = new WeakReference<>(a);
        WATEK.post(() -> {
            boolean nowa = !trwaRozmowa();
            if (nowa) dziennikStart(a);
            dz("start wideo=" + zObrazem + " nowa=" + nowa);
            wideo = zObrazem;
            if (nowa) {
                chceGlosnik = zObrazem;
                reczne = "";
            }
            // rozmowa clears reczne, so the manual choice is saved and restored around it and
            // survives a repeated start.
            String wybrane = reczne;
            rozmowa(a, chceGlosnik);
            reczne = wybrane;
        });
    }
    /** Rodzaj rozmowy zmienił się w trakcie. */
    public static void rodzaj(Activity a, boolean zObrazem) {
        WATEK.post(() -> {
            dz("rodzaj wideo=" + zObrazem + " bylo=" + wideo);
            // A repeated report of the same kind returns here, leaving the output and the manual
            // choice as they are.
            if (wideo == zObrazem) return;
            wideo = zObrazem;
            // Zmiana rodzaju ustawia domyślne wyjście na nowo.
            chceGlosnik = zObrazem;
            // Same save and restore as in start: the default changes with the kind, but a manual
            // headset choice is kept.
            String wybrane = reczne;
            rozmowa(a, chceGlosnik);
            reczne = wybrane;
        });
    }

    /* ---------------------------------------------------------------------- *
     * Wejścia
     * ---------------------------------------------------------------------- */

    /**
     * Startuje wyjście wg celu (true = głośnik, false = ucho).
     */
    public static void rozmowa(Activity a, boolean glosnik) {
        // Nowa rozmowa: licznik poprawek od zera.
        if (!trwaRozmowa()) {
            // The first rozmowa of a call stamps its start and opens the first correction window;
            // later calls keep both.
            rozmowaOd = System.currentTimeMillis();
            poprawek = 0;
            oknoOd = System.currentTimeMillis();
        }
        okno = new WeakReference<>(a);
        // UslugaRozmowy is started on every call of rozmowa, including the repeated ones from
        // start, rodzaj and wybierz.
        UslugaRozmowy.start(a, wideo);
        AudioManager am = menedzer(a);
        // Without an AudioManager the call still counts as started, but no output work is posted.
        if (am == null) return;
        dz("prosba glosnik=" + glosnik + " bylo=" + chceGlosnik);

        // Target and manual-choice reset happen on the calling thread; the device work below is
        // posted and runs later on the main thread.
        chceGlosnik = glosnik;
        reczne = "";
         // Communication mode is set before the output is chosen. The listener and focus helpers
         // return early when already set up, so repeated rozmowa calls do not stack them, and
         // straznik keeps a single watchdog loop.
         WATEK.post(() -> {
            try {
                trybRozmowy(am);
                podniesCichy(am);
                // Przy podłączonych słuchawkach wyjście wynika z listy urządzeń.
                if (!sluchawki(am)) {
                    // Attempt 0 runs immediately; nalozWyjscie schedules any later attempts
                    // itself.
                    nalozWyjscie(a, glosnik, 0);
                } else {
                    // With a headset present the route follows docelowe, which prefers an
                    // available manual choice, then Bluetooth, then wired.
                    naloz(am, docelowe(am));
                }
                pilnujWyjscia(a, am);
                pilnujUrzadzen(a, am);
                wezFokus(am);
                straznik(a);
            } catch (Exception ignored) {
                // urządzenie nie wspiera → cisza, nie crash
            }
            // Runs even when a step above threw, so the volume keys control the call stream for
            // the whole call.
            a.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        });
    }

    /**
     * Wybór wyjścia z guzika. Głośnik/ucho ustawia chceGlosnik,
     * a przy słuchawkach zapisuje też jawny wybór w reczne.
     */
    public static void wybierz(Activity a, String co) {
        WATEK.post(() -> {
            AudioManager am = menedzer(a);
            dz("wybor co=" + co + " trwa=" + trwaRozmowa());
            // Button presses outside a running call are logged and otherwise ignored.
            if (am == null || !trwaRozmowa()) return;

            // Speaker or earpiece: rozmowa sets the target and clears reczne. With a headset
            // connected docelowe would return the headset, so the choice is stored in reczne and
            // applied at once; dostepne always lists ucho and glosnik, so docelowe then returns
            // it.
            if (GLOSNIK.equals(co) || UCHO.equals(co)) {
                reczne = "";
                rozmowa(a, GLOSNIK.equals(co));
                // Przy słuchawkach wybór trzeba narzucić wprost.
                if (sluchawki(am)) {
                    reczne = co;
                    naloz(am, co);
                }
            } else if (BT.equals(co) || PRZEWOD.equals(co)) {
                // Jawny wybór trwa, póki urządzenie jest dostępne.
                reczne = co;
                // A bt or przewod choice is stored even if that device is absent; docelowe only
                // honours it while dostepne lists it.
                naloz(am, co);
            }
            powiedzStronie(a, am);
        });
    }

    public static void koniec(Activity a) {
        // Off the main thread the teardown is posted, so it cannot interleave with a running task.
        if (Looper.myLooper() != Looper.getMainLooper()) { WATEK.post(() -> koniec(a)); return; }
        dz("koniec");
        // rozmowaOd = 0 makes trwaRozmowa false, so listeners and watchdog ticks still in flight
        // return early.
        rozmowaOd = 0;
        poprawek = 0;
        reczne = "";
        powiedziane = "";
        // Removes every pending Runnable on WATEK, including pending retries, the watchdog and the
        // log sampler; the sampler is not posted again until dziennikStart, although dzProbki
        // stays set.
        WATEK.removeCallbacksAndMessages(null);
        przestanPilnowac(a);
        UslugaRozmowy.stop(a);
        AudioManager am = menedzer(a);
        zwolnijZblizenie();
        if (am != null) {
            try {
                oddajFokus(am);
                // From API 31 the chosen communication device is cleared; before that the
                // speakerphone and SCO switches are turned off instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice();
                } else {
                    am.setSpeakerphoneOn(false);
                    am.stopBluetoothSco();
                }
                am.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) {
                //
            }
        }
        // setVolumeControlStream is applied on the UI thread.
        a.runOnUiThread(() -> a.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE));
    }

    /* ---------------------------------------------------------------------- *
     * Próby z opóźnieniem
     * ---------------------------------------------------------------------- */

    /**
     * Ustawia głośnik/ucho; gdy się nie uda, ponawia po kolejnym opóźnieniu z PROBY_MS.
     * Czyta stan świeżo co krok, bo słuchawki mogą zostać podłączone w międzyczasie.
     */
    private static void nalozWyjscie(Activity a, boolean glosnik, int proba) {
        AudioManager am = menedzer(a);
        // Each attempt rechecks the state, and retries stop when the call has ended or a headset
        // is connected, because the output then follows the device list.
        if (am == null || !trwaRozmowa() || sluchawki(am)) return;
        boolean udalo = naGlosnik(am, glosnik);
        dz("proba " + proba + " glosnik=" + glosnik + " udalo=" + udalo);
        // Example: if every attempt fails, attempts 1 to 5 run 250, 600, 1200, 2500 and 4000 ms
        // after the one before, 8550 ms in all. Each retry reads chceGlosnik afresh, so a later
        // button press changes its target.
        if (!udalo && proba + 1 < PROBY_MS.length) {
            WATEK.postDelayed(() -> nalozWyjscie(a, chceGlosnik, proba + 1), PROBY_MS[proba + 1]);
            return;
        }
        // The page is told after a success or after the last failed attempt.
        powiedzStronie(a, am);
    }

    /* ---------------------------------------------------------------------- *
     * Strażnik
     * ---------------------------------------------------------------------- */

    /** Zasiada przy rozmowie i dopilnowuje. Budzi się co sekundę. */
    private static void straznik(Activity a) {
        WATEK.removeCallbacks(STRAZNIK);
        okno = new WeakReference<>(a);
        WATEK.postDelayed(STRAZNIK, STRAZNIK_MS);
    }

    /** Co obchód: wykrywa rozmowę GSM, przywraca tryb i wyjście, pilnuje zbliżenia. */
    private static void pilnuj(Activity a, AudioManager am) {
        int m = am.getMode();
        // The mode reports a telephone call when it is MODE_IN_CALL or MODE_RINGTONE.
        boolean gsmNow = m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_RINGTONE;
        if (gsmNow != gsm) {
            gsm = gsmNow;
            dz("gsm=" + gsm);
            // The page hears only changes of the GSM state, not every tick.
            wolajStrone(a, "window.rtGsm && window.rtGsm(" + gsm + ")");
        }
        if (gsm) {
            // Trwa rozmowa GSM: nie ruszam wyjścia.
            zwolnijZblizenie();
            return;
        }
        // Nowe okno liczenia poprawek.
        long teraz = System.currentTimeMillis();
        // The counter resets once 30 s have passed since the window opened. For example, after 10
        // corrections at 0 to 9 s nothing more is corrected until after 30 s.
        if (teraz - oknoOd > OKNO_POPRAWEK_MS) {
            oknoOd = teraz;
            poprawek = 0;
        }

        String cel = docelowe(am);
        // A correction is triggered by a wrong mode or by the current output differing from the
        // target, and it fixes both.
        boolean zly = m != AudioManager.MODE_IN_COMMUNICATION;
        String jest = teraz(am);
        if (zly || !cel.equals(jest)) {
            if (poprawek < POPRAWEK_NAJWYZEJ) {
                poprawek++;
                dz("straznik poprawka " + poprawek + " m=" + tryb(m) + " cel=" + cel + " jest=" + jest);
                trybRozmowy(am);
                naloz(am, cel);
            } else {
                // Sufit: tylko zapis w dzienniku.
                dz("straznik SUFIT m=" + tryb(m) + " cel=" + cel + " jest=" + jest);
            }
        }
        // The proximity lock and the page report run on every tick that is not a GSM call,
        // including ticks at the ceiling.
        zblizenie(a, am);
        powiedzStronie(a, am);

    }

    /* ---------------------------------------------------------------------- *
     * Nakładanie wyjścia
     * ---------------------------------------------------------------------- */

    private static void trybRozmowy(AudioManager am) {
        int bylo = am.getMode();
        // setMode is called only when the mode differs, and the log records the mode the system
        // reports afterwards.
        if (bylo != AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            dz("setMode kom bylo=" + tryb(bylo) + " jest=" + tryb(am.getMode()));
        }
    }

    /**
     * Gdzie powinno siedzieć. Jawny wybór wygrywa, póki jest dostępny. Poza tym: BT, przewod, glosnik/ucho.
     */
    private static String docelowe(AudioManager am) {
        // Example: with reczne = "przewod" and only a Bluetooth headset present, bt is returned;
        // with reczne empty and no headset, the result follows chceGlosnik.
        List<String> sa = dostepne(am);
        if (!reczne.isEmpty() && sa.contains(reczne)) return reczne;
        if (sa.contains(BT)) return BT;
        if (sa.contains(PRZEWOD)) return PRZEWOD;
        return chceGlosnik ? GLOSNIK : UCHO;
    }

    /**
     * Ustawia wyjście rozmowy ("ucho" = słuchawka telefonu); zwraca, czy system je przyjął.
     */
    private static boolean naloz(AudioManager am, String co) {
        // Before API 31 SCO is stopped first, so speaker or earpiece is not overridden by an open
        // Bluetooth link.
        if (GLOSNIK.equals(co) || UCHO.equals(co)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                am.stopBluetoothSco();
                am.setBluetoothScoOn(false);
            }
            return naGlosnik(am, GLOSNIK.equals(co));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Takes the first available device whose type maps to the requested name, for example
            // a SCO or BLE headset for bt; returns false when none matches.
            for (AudioDeviceInfo u : am.getAvailableCommunicationDevices()) {
                if (co.equals(nazwa(u.getType()))) {
                    boolean przyjal = am.setCommunicationDevice(u);
                    dz("setCommunicationDevice(" + typ(u.getType()) + ")=" + przyjal + " cd=" + cd(am));
                    return przyjal;
                }
            }
            return false;
        }
        // Przed API 31: stare przełączniki.
        am.setSpeakerphoneOn(false);
        if (BT.equals(co)) {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
        } else {
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
        }
        return true;
    }

    /**
     * Ustala głośnik lub ucho.
     * Na api 31 zasada brzmi: 1) nie szukam, jeśli już stoi 2) szukam po typie, nie po ID.
     */
    private static boolean naGlosnik(AudioManager am, boolean glosnik) {
        // Before API 31 the speakerphone switch is the only control, and success is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            am.setSpeakerphoneOn(glosnik);
            dz("setSpeakerphoneOn(" + glosnik + ") spk=" + (am.isSpeakerphoneOn() ? 1 : 0));
            return true;
        }
        int szukany = glosnik ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;

        // Już stoi na tym, co ma stać.
        AudioDeviceInfo juz = am.getCommunicationDevice();
        if (juz != null && juz.getType() == szukany) {
            dz("juz stoi " + typ(szukany) + " - bez setCommunicationDevice");
            return true;
        }
        // The device is picked by type from the current list, since it is looked up again on each
        // call.
        List<AudioDeviceInfo> lista = am.getAvailableCommunicationDevices();
        for (AudioDeviceInfo u : lista) {
            if (u.getType() != szukany) continue;
            boolean przyjal = am.setCommunicationDevice(u);
            AudioDeviceInfo teraz = am.getCommunicationDevice();
            dz("setCommunicationDevice(" + typ(szukany) + ")=" + przyjal + " cd=" + cd(am));
            // Liczy się urządzenie, które faktycznie stoi; gdy go brak — zwrotka.
            if (teraz == null ? przyjal : teraz.getType() == szukany) return true;
            // Only the first device of the wanted type is tried.
            break;
        }
        // A missing speaker returns false, which makes nalozWyjscie schedule another attempt.
        if (glosnik) {
            dz("glosnika NIE MA na liscie: " + lista(am));
            return false;
        }
        // Ucho: zdejmuję wybór urządzenia.
        am.clearCommunicationDevice();
        dz("clearCommunicationDevice cd=" + cd(am));
        return stoiNa(am, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    }

    /** Dla głośnika: czy stoi na głośniku; dla innego typu: czy stoi poza głośnikiem. */
    private static boolean stoiNa(AudioManager am, int typ) {
        AudioDeviceInfo teraz = am.getCommunicationDevice();
        // Example: with no communication device, the result is false for the speaker type and true
        // for any other type, such as the earpiece.
        return typ == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            ? teraz != null && teraz.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : teraz == null || teraz.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }

    /** Na czym teraz siedzi rozmowa, w naszym słownictwie. */
    private static String teraz(AudioManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo u = am.getCommunicationDevice();
            // No communication device, or one whose type nazwa does not map, is reported as the
            // earpiece.
            if (u == null) return UCHO;
            String n = nazwa(u.getType());
            return n.isEmpty() ? UCHO : n;
        }
        // Before API 31 SCO is checked first, then the speakerphone, then a wired headset.
        if (am.isBluetoothScoOn()) return BT;
        if (am.isSpeakerphoneOn()) return GLOSNIK;
        return am.isWiredHeadsetOn() ? PRZEWOD : UCHO;
    }

    /** Typ urządzenia w naszym słownictwie. Pusty = nie do rozmowy. */
    private static String nazwa(int typ) {
        switch (typ) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return UCHO;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return GLOSNIK;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                // USB liczy się jako przewód.
                return PRZEWOD;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return BT;
            default:
                // The empty string marks types that are not call outputs, such as the microphone
                // or telephony; dostepne skips them and teraz reports them as the earpiece.
                return "";
        }
    }

    /**
     * Always starts with ucho and glosnik, then adds bt and przewod at most once each, in the
     * order they are first seen. Example: SCO and A2DP outputs together give ucho,glosnik,bt.
     */
    private static List<String> dostepne(AudioManager am) {
        List<String> sa = new ArrayList<>();
        sa.add(UCHO);
        sa.add(GLOSNIK);
        List<AudioDeviceInfo> lista = new ArrayList<>();
        // From API 31 the communication-device list is used; before that every output device is
        // scanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) lista.addAll(am.getAvailableCommunicationDevices());
        else {
            AudioDeviceInfo[] wszystkie = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            if (wszystkie != null) for (AudioDeviceInfo u : wszystkie) lista.add(u);
        }
        for (AudioDeviceInfo u : lista) {
            String n = nazwa(u.getType());
            if ((BT.equals(n) || PRZEWOD.equals(n)) && !sa.contains(n)) sa.add(n);
        }
        return sa;
    }
    private static void powiedzStronie(Activity a, AudioManager am) {
        // The state is a string such as "bt|ucho,glosnik,bt"; an identical string means no call to
        // the page. koniec empties powiedziane so the next call reports again.
        String stan = teraz(am) + "|" + TextUtils.join(",", dostepne(am));
        if (stan.equals(powiedziane)) return;
        powiedziane = stan;
        dz("strona <- " + stan);
        // The output names contain no '|', so the split yields the current output and the
        // available list.
        String[] czesci = stan.split("\\|");
        wolajStrone(a, "window.rtWyjscie && window.rtWyjscie('" + czesci[0] + "','" + czesci[1] + "')");
    }

    private static void wolajStrone(Activity a, String js) {
        // Activities other than a Capacitor BridgeActivity get nothing; the script is evaluated on
        // the UI thread and its errors are swallowed.
        if (!(a instanceof BridgeActivity)) return;
        a.runOnUiThread(() -> {
            try {
                ((BridgeActivity) a).getBridge().getWebView().evaluateJavascript(js, null);
            } catch (Exception ignored) {
                //
            }
        });
    }
    private static AudioDeviceCallback nasluchUrzadzen = null;

    /** Nasłuchuje podłączania i odłączania urządzeń w trakcie rozmowy. */
    private static void pilnujUrzadzen(Activity a, AudioManager am) {
        // Registered once and kept until przestanPilnowac; the callbacks keep using the activity
        // and manager from that first registration.
        if (nasluchUrzadzen != null) return;
        nasluchUrzadzen = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] dodane) {
                dz("urzadzenia + " + typy(dodane));
                if (!trwaRozmowa() || gsm) return;
                // A newly connected headset becomes the target through docelowe, unless an
                // available manual choice wins.
                naloz(am, docelowe(am));
                powiedzStronie(a, am);
            }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] zdjete) {
                dz("urzadzenia - " + typy(zdjete));
                if (!trwaRozmowa() || gsm) return;
                // Bez słuchawek wraca domyślny wybór wg rodzaju rozmowy.
                if (!sluchawki(am)) {
                    reczne = "";
                    chceGlosnik = wideo;
                }
                naloz(am, docelowe(am));
                powiedzStronie(a, am);
            }
        };
        try {
            am.registerAudioDeviceCallback(nasluchUrzadzen, WATEK);
        } catch (Exception e) {
            // On failure the field is cleared so the next rozmowa tries to register again.
            nasluchUrzadzen = null;
        }
    }
    private static Object nasluchWyjscia = null;
    /** Pilnuje zmian urządzenia rozmowy (API 31+) i przywraca głośnik/ucho. */
    private static void pilnujWyjscia(Activity a, AudioManager am) {
        // Needs API 31 and is registered only once until przestanPilnowac.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || nasluchWyjscia != null) return;
        Executor watek = a.getMainExecutor();
        AudioManager.OnCommunicationDeviceChangedListener n = urzadzenie -> {
            dz("zmiana cd -> " + (urzadzenie == null ? "-" : typ(urzadzenie.getType())) + " chce=" + (chceGlosnik ? "glosnik" : "ucho") + " popr=" + poprawek);
            // Corrects only while a call runs, no GSM call is active and the shared counter is
            // under the ceiling. Each correction may fire this listener again, and since it shares
            // poprawek with pilnuj, such a chain stops after 10 corrections per window.
            if (trwaRozmowa() && !gsm && poprawek < POPRAWEK_NAJWYZEJ) {
                // Przy słuchawkach nie ruszam.
                if (sluchawki(am)) {
                    powiedzStronie(a, am);
                    return;
                }
                if (stoiNa(am, chceGlosnik ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)) {
                    powiedzStronie(a, am);
                    return;
                }
                poprawek++;
                dz("nasluch poprawka " + poprawek);
                // Only speaker or earpiece is restored here; headset routes are left to the device
                // callback and the watchdog.
                naGlosnik(am, chceGlosnik);
                powiedzStronie(a, am);
                return;
            }
            if (poprawek >= POPRAWEK_NAJWYZEJ) {
                // Ten sam bezpiecznik co strażnik.
                dz("nasluch SUFIT - nie poprawiam");
            }
        };
        try {
            am.addOnCommunicationDeviceChangedListener(watek, n);
            nasluchWyjscia = n;
        } catch (Exception e) {
            nasluchWyjscia = null;
        }
    }
    /**
     * Both listeners are removed, and the fields are cleared even if a removal threw, so the next
     * rozmowa registers fresh ones.
     */
    private static void przestanPilnowac(Activity a) {
        AudioManager am = menedzer(a);
        try {
            if (nasluchWyjscia != null && am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) nasluchWyjscia);
            }
            if (nasluchUrzadzen != null && am != null) am.unregisterAudioDeviceCallback(nasluchUrzadzen);
        } catch (Exception ignored) {
            //
        }
        nasluchWyjscia = null;
        nasluchUrzadzen = null;
    }
    private static AudioFocusRequest fokus = null;
    private static void wezFokus(AudioManager am) {
        // Requested once per call and only from API 26. The change listener ignores focus changes,
        // so losing focus does not touch the output.
        if (fokus != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            AudioAttributes cechy = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            fokus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(cechy)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(zmiana -> { }, WATEK)
                .build();
            // The request result is not checked; the request is kept so oddajFokus can abandon it
            // in koniec.
            am.requestAudioFocus(fokus);
        } catch (Exception e) {
            fokus = null;
        }
    }
    private static void oddajFokus(AudioManager am) {
        if (fokus == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            am.abandonAudioFocusRequest(fokus);
        } catch (Exception ignored) {
            //
        }
        fokus = null;
    }
    private static PowerManager.WakeLock zblizenie = null;

    @SuppressWarnings("deprecation")
    private static void zblizenie(Activity a, AudioManager am) {
        // Proximity screen-off is wanted only for a voice call on the earpiece; video or any other
        // output releases it.
        boolean trzeba = !wideo && UCHO.equals(teraz(am));
        if (!trzeba) {
            zwolnijZblizenie();
            return;
        }
        // An already held lock is not recreated each watchdog tick.
        if (zblizenie != null && zblizenie.isHeld()) return;
        PowerManager pm = (PowerManager) a.getSystemService(Activity.POWER_SERVICE);
        if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
        try {
            zblizenie = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lanterex:ucho");
            // Not reference-counted and limited to ROZMOWA_MAX_MS, so one release ends it and it
            // cannot outlive the longest call.
            zblizenie.setReferenceCounted(false);
            zblizenie.acquire(ROZMOWA_MAX_MS);
        } catch (Exception e) {
            zblizenie = null;
        }
    }

    private static void zwolnijZblizenie() {
        if (zblizenie == null) return;
        try {
            // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the sensor no longer
            // sees an object.
            if (zblizenie.isHeld()) zblizenie.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        } catch (Exception ignored) {
            //
        }
        zblizenie = null;
    }

    /** Podnosi za cichą głośność rozmowy do połowy. */
    private static void podniesCichy(AudioManager am) {
        try {
            int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int teraz = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // Za cicho = poniżej jednej trzeciej maksimum.
            if (max > 0 && teraz * 3 < max) am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (max + 1) / 2, 0);
        } catch (Exception ignored) {
            //
        }
    }
    /**
     * Snapshot for callers: "sluchawki" for any headset, speaker or earpiece otherwise, and "?"
     * when there is no manager or the query fails.
     */
    public static String wyjscie(Activity a) {
        AudioManager am = menedzer(a);
        if (am == null) return "?";
        try {
            if (sluchawki(am)) return "sluchawki";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return stoiNa(am, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) ? GLOSNIK : UCHO;
            return am.isSpeakerphoneOn() ? GLOSNIK : UCHO;
        } catch (Exception e) {
            return "?";
        }
    }

    public static String wyjscia(Activity a) {
        AudioManager am = menedzer(a);
        // Same comma list the page receives in rtWyjscie, or empty without an AudioManager.
        return am == null ? "" : TextUtils.join(",", dostepne(am));
    }

    /** Czy podłączone są słuchawki przewodowe, USB lub Bluetooth. */
    private static boolean sluchawki(AudioManager am) {
        // Scans all outputs, not only communication devices, so for example an A2DP-only headset
        // also counts.
        AudioDeviceInfo[] lista = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (lista == null) return false;
        for (AudioDeviceInfo u : lista) {
            String n = nazwa(u.getType());
            if (BT.equals(n) || PRZEWOD.equals(n)) {
                return true;
            }
        }
        return false;
    }

    private static AudioManager menedzer(Activity a) {
        return (AudioManager) a.getSystemService(Activity.AUDIO_SERVICE);
    }

    static void dz(String co) {
        // Nothing is logged before the first dziennikStart. After DZIENNIK_WIERSZY lines further
        // lines are dropped until the next start; each line reads "<ms> A <text>".
        if (dzOd == 0) return;
        synchronized (DZ) {
            if (dzWierszy >= DZIENNIK_WIERSZY) return;
            DZ.append(System.currentTimeMillis()).append(" A ").append(co).append('\n');
            dzWierszy++;
        }
    }

    public static void dziennikStart(Activity a) {
        // The buffer is cleared under its lock, since dziennik may read it at the same time.
        synchronized (DZ) { DZ.setLength(0); dzWierszy = 0; }
        dzOd = System.currentTimeMillis();
        dzOstatnia = "";
        dzProbki = true;
        okno = new WeakReference<>(a);
        dz("dziennik android=" + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL);
        AudioManager am = menedzer(a);
        if (am != null) nasluchujSystemu(am);
        // Any pending sample is removed before posting, so only one sampling loop runs.
        WATEK.removeCallbacks(PROBKA);
        WATEK.post(PROBKA);
    }
    public static String dziennik(Activity a, boolean koniec) {
        // Ending stops sampling and posts the listener removal to the main thread; the buffer is
        // kept, so later calls return the same text.
        if (koniec) {
            dzProbki = false;
            WATEK.removeCallbacks(PROBKA);
            WATEK.post(() -> przestanNasluchiwacSystemu(a));
        }
        synchronized (DZ) { return DZ.toString(); }
    }
    /** Jeden obraz stanu do dziennika. */
    private static String opis(AudioManager am) {
        // One-line snapshot: mode, communication device, speaker and SCO switches, headset flag,
        // target, corrections, outputs, and active recordings and playback.
        StringBuilder s = new StringBuilder();
        s.append("m=").append(tryb(am.getMode()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) s.append(" cd=").append(cd(am));
        s.append(" spk=").append(am.isSpeakerphoneOn() ? 1 : 0);
        s.append(" sco=").append(am.isBluetoothScoOn() ? 1 : 0);
        s.append(" sl=").append(sluchawki(am) ? 1 : 0);
        s.append(" chce=").append(chceGlosnik ? "glosnik" : "ucho");
        s.append(" popr=").append(poprawek);
        s.append(" wyj=").append(typy(am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) s.append(" lista=").append(lista(am));
        s.append(" mik=").append(nagrania(am));
        s.append(" gra=").append(granie(am));
        return s.toString();
    }

    private static String cd(AudioManager am) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "?";
        AudioDeviceInfo u = am.getCommunicationDevice();
        return u == null ? "-" : typ(u.getType());
    }

    private static String lista(AudioManager am) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "?";
        List<AudioDeviceInfo> l = am.getAvailableCommunicationDevices();
        return typy(l.toArray(new AudioDeviceInfo[0]));
    }

    private static String typy(AudioDeviceInfo[] l) {
        if (l == null || l.length == 0) return "-";
        List<String> n = new ArrayList<>();
        for (AudioDeviceInfo u : l) n.add(typ(u.getType()));
        return TextUtils.join(",", n);
    }

    private static String typ(int t) {
        switch (t) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "ucho";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "spk";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "przew";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "przew-s";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "mic";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bt-sco";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bt-a2dp";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "tel";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
            case AudioDeviceInfo.TYPE_BLE_HEADSET: return "ble-head";
            case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "ble-spk";
            // Types not listed are shown as "t" followed by their number.
            default: return "t" + t;
        }
    }

    private static String tryb(int m) {
        switch (m) {
            case AudioManager.MODE_NORMAL: return "norm";
            case AudioManager.MODE_RINGTONE: return "dzwon";
            case AudioManager.MODE_IN_CALL: return "gsm";
            case AudioManager.MODE_IN_COMMUNICATION: return "kom";
            default: return "m" + m;
        }
    }
    private static String nagrania(AudioManager am) {
        try {
            List<AudioRecordingConfiguration> l = am.getActiveRecordingConfigurations();
            // "0" means no active recording; otherwise the count, then the source and session of
            // each; "?" on error.
            if (l.isEmpty()) return "0";
            List<String> n = new ArrayList<>();
            for (AudioRecordingConfiguration c : l)
                n.add("z" + c.getClientAudioSource() + "s" + c.getClientAudioSessionId());
            return l.size() + ":" + TextUtils.join(",", n);
        } catch (Exception e) {
            return "?";
        }
    }

    private static String granie(AudioManager am) {
        // Before API 26 "?" is returned; otherwise "0" or the count followed by the usage of each
        // active player.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "?";
        try {
            List<AudioPlaybackConfiguration> l = am.getActivePlaybackConfigurations();
            if (l.isEmpty()) return "0";
            List<String> n = new ArrayList<>();
            for (AudioPlaybackConfiguration c : l) n.add("u" + c.getAudioAttributes().getUsage());
            return l.size() + ":" + TextUtils.join(",", n);
        } catch (Exception e) {
            return "?";
        }
    }

    private static Object nasluchNagran = null;
    private static Object nasluchGrania = null;

    /**
     * Both callbacks only write to the log and are registered once each until
     * przestanNasluchiwacSystemu. If the recording registration throws, the playback one is not
     * attempted and the error is logged.
     */
    private static void nasluchujSystemu(AudioManager am) {
        try {
            if (nasluchNagran == null) {
                AudioManager.AudioRecordingCallback n = new AudioManager.AudioRecordingCallback() {
                    @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> l) {
                        dz("mikrofon zmiana -> " + nagrania(am) + " m=" + tryb(am.getMode()) + " cd=" + cd(am));
                    }
                };
                am.registerAudioRecordingCallback(n, WATEK);
                nasluchNagran = n;
            }
            if (nasluchGrania == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioManager.AudioPlaybackCallback n = new AudioManager.AudioPlaybackCallback() {
                    @Override public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> l) {
                        dz("granie zmiana -> " + granie(am) + " m=" + tryb(am.getMode()) + " cd=" + cd(am));
                    }
                };
                am.registerAudioPlaybackCallback(n, WATEK);
                nasluchGrania = n;
            }
        } catch (Exception e) {
            dz("nasluch systemu blad " + e.getClass().getSimpleName());
        }
    }

    private static void przestanNasluchiwacSystemu(Activity a) {
        AudioManager am = menedzer(a);
        try {
            // The fields are cleared afterwards even if unregistering threw, so the next
            // dziennikStart registers new callbacks.
            if (am != null && nasluchNagran != null) am.unregisterAudioRecordingCallback((AudioManager.AudioRecordingCallback) nasluchNagran);
            if (am != null && nasluchGrania != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                am.unregisterAudioPlaybackCallback((AudioManager.AudioPlaybackCallback) nasluchGrania);
        } catch (Exception ignored) {
            //
        }
        nasluchNagran = null;
        nasluchGrania = null;
    }
}
