/*
 * Runs continuous speech recognition and hands each recognized phrase to JavaScript in the app's
 * WebView as live captions. wlacz sets the wanted flag and posts zacznij to the UI thread, and
 * zacznij creates the recognizer once and starts listening. The listener sends partial and final
 * text through oddaj and doStrony, then restarts after each final result or silence. Other errors
 * are counted, and after PROB of them in a row padly tears everything down via wylacz and calls
 * the page's failure hook. The static fields sluch, chcemy and bledow are shared by every call,
 * and clearing chcemy stops further restarts.
 */
package pl.lanterex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import java.util.ArrayList;

/** Napisy na żywo: rozpoznawanie mowy na telefonie przekazuje tekst do strony w WebView.
 *
 * Rozpoznawarka milknie po każdym wyniku, więc od razu startujemy kolejne nasłuchiwanie.
 * Po kilku błędach z rzędu sprzątamy i mówimy o tym stronie.
 */
public final class Napisy {

    private Napisy() {}

    /**
     * Created lazily in zacznij and destroyed and set to null in wylacz, both from runnables
     * posted to the UI thread.
     */
    private static SpeechRecognizer sluch;
    /**
     * Checked at the top of zacznij so a callback that arrives after wylacz does not start
     * listening again.
     */
    private static boolean chcemy;
    /**
     * Consecutive real errors; reset by wlacz and by every final result.
     */
    private static int bledow;
    /** Po tylu błędach z rzędu podsłuch się poddaje. */
    private static final int PROB = 2;

    /**
     * Returns false rather than propagating if the availability query itself throws.
     */
    static boolean umie(Activity gdzie) {
        try {
            return SpeechRecognizer.isRecognitionAvailable(gdzie);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Włącza podsłuch. */
    static void wlacz(Activity gdzie, String jezyk) {
        // Both fields are set before posting, so the posted zacznij already sees chcemy as true
        // and starts with a zero error count.
        chcemy = true;
        bledow = 0;
        gdzie.runOnUiThread(() -> zacznij(gdzie, jezyk));
    }

    /** Wyłącza podsłuch i zwalnia rozpoznawarkę. */
    static void wylacz(Activity gdzie) {
        chcemy = false;
        gdzie.runOnUiThread(() -> {
            // The null check makes repeated wylacz calls harmless.
            if (sluch == null) return;
            // Failures in stop or destroy are swallowed so sluch is still set to null and the next
            // zacznij builds a fresh recognizer.
            try {
                sluch.stopListening();
                sluch.destroy();
            } catch (Throwable ignored) {
            }
            sluch = null;
        });
    }

    private static void zacznij(Activity gdzie, String jezyk) {
        if (!chcemy) return;
        try {
            // The listener, with this jezyk captured, is attached only when the recognizer is
            // created; restarts reuse it.
            if (sluch == null) {
                sluch = SpeechRecognizer.createSpeechRecognizer(gdzie);
                sluch.setRecognitionListener(nasluch(gdzie, jezyk));
            }
            Intent co = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            co.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            co.putExtra(RecognizerIntent.EXTRA_LANGUAGE, jezyk);
            // Without this extra, onPartialResults would not deliver interim text.
            co.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            co.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, gdzie.getPackageName());
            sluch.startListening(co);
        } catch (Throwable e) {
            // Any failure to create or start listening ends the session through padly instead of
            // retrying.
            padly(gdzie);
        }
    }

    private static RecognitionListener nasluch(Activity gdzie, String jezyk) {
        return new RecognitionListener() {
            public void onPartialResults(Bundle wynik) {
                // Interim text goes out with koniec false; the page receives true only from
                // onResults.
                oddaj(gdzie, pierwszy(wynik), false);
            }

            public void onResults(Bundle wynik) {
                bledow = 0;
                oddaj(gdzie, pierwszy(wynik), true);
                zacznij(gdzie, jezyk);
            }

            public void onError(int kod) {
                // Silence or unrecognized speech restarts listening without counting as an error.
                if (kod == SpeechRecognizer.ERROR_NO_MATCH
                        || kod == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    zacznij(gdzie, jezyk); // cisza to nie błąd
                    return;
                }
                // With PROB 2: the first real error makes bledow 1, and since 1 < 2 it retries; a
                // second one in a row makes it 2 and calls padly.
                bledow++;
                if (bledow < PROB) {
                    zacznij(gdzie, jezyk);
                } else {
                    padly(gdzie);
                }
            }

            public void onReadyForSpeech(Bundle parametry) {}
            public void onBeginningOfSpeech() {}
            public void onRmsChanged(float glosnosc) {}
            public void onBufferReceived(byte[] bufor) {}
            public void onEndOfSpeech() {}
            public void onEvent(int typ, Bundle dane) {}
        };
    }

    /**
     * Takes the first hypothesis of the result list, or "" when the bundle or list is missing or
     * empty.
     */
    private static String pierwszy(Bundle wynik) {
        if (wynik == null) return "";
        ArrayList<String> slowa = wynik.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return slowa == null || slowa.isEmpty() ? "" : String.valueOf(slowa.get(0));
    }

    private static void oddaj(Activity gdzie, String tekst, boolean koniec) {
        // Blank text is dropped so the page never receives empty captions.
        if (tekst == null || tekst.trim().isEmpty()) return;
        // The script calls window.rtNapis only if the page defined it; koniec is concatenated as
        // the literal true or false.
        doStrony(gdzie, "window.rtNapis && window.rtNapis(\"" + uciecz(tekst) + "\", " + koniec + ")");
    }

    private static void padly(Activity gdzie) {
        // Teardown comes first, then the page is told via window.rtNapisyPadly if it defines one.
        wylacz(gdzie);
        doStrony(gdzie, "window.rtNapisyPadly && window.rtNapisyPadly()");
    }

    private static void doStrony(Activity gdzie, String kod) {
        // Nothing is sent unless the activity is a MainActivity, whose bridge provides the
        // WebView.
        if (!(gdzie instanceof MainActivity)) return;
        final WebView okno = ((MainActivity) gdzie).getBridge().getWebView();
        // Posted to the WebView so evaluation happens on its thread; the script's return value is
        // ignored.
        okno.post(() -> okno.evaluateJavascript(kod, null));
    }

    // znaki, które rozbiłyby literał napisu w skrypcie
    private static String uciecz(String tekst) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again,
        // e.g. a"b becomes a\"b; line breaks become spaces.
        return tekst.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", " ").replace("\r", " ");
    }
}
