/*
 * Drives call audio and live captions the way the page does, by sending plugin calls through
 * Pomoc.strona. It then checks the AudioManager mode and communication device, the scripts sent
 * back to the page, the call service being started or stopped, and the state of the speech
 * recognizer. Each test gets a fresh MainActivity whose audio shadow offers an earpiece and a
 * speaker. @After calls Dzwiek.koniec and Napisy.wylacz and drains the main looper.
 */
package pl.lanterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Dźwięk rozmowy i napisy, wołane przez stronę przez wtyczkę. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pomoc.StronaWebView.class)
public class RozmowaTest {

    private MainActivity a;
    private AudioManager am;
    private ShadowAudioManager cien;
    /**
     * These device objects are the ones registered in wstan, so setCommunicationDevice(ucho) in a
     * test picks a device the audio shadow knows.
     */
    private final AudioDeviceInfo ucho = urzadzenie(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo glosnik = urzadzenie(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);

    private static AudioDeviceInfo urzadzenie(int typ) {
        return AudioDeviceInfoBuilder.newBuilder().setType(typ).build();
    }

    @Before
    public void wstan() {
        // skrypty is static and shared by every test in the same JVM, so leftovers from an earlier
        // test could make contains() checks pass wrongly.
        Pomoc.StronaWebView.skrypty.clear();
        a = Pomoc.glowna(new Intent(Pomoc.ctx(), MainActivity.class));
        am = a.getSystemService(AudioManager.class);
        cien = shadowOf(am);
        // Both lists start with the earpiece and the speaker; tests add headsets later through the
        // shadow.
        cien.setAvailableCommunicationDevices(new ArrayList<>(Arrays.asList(ucho, glosnik)));
        cien.setOutputDevices(new ArrayList<>(Arrays.asList(ucho, glosnik)));
    }

    @After
    public void sprzatnij() {
        // Runs even after a failed assertion, then idles the looper so that tasks queued by the
        // teardown run within this test.
        Dzwiek.koniec(a);
        Napisy.wylacz(a);
        Pomoc.idz();
    }

    private int urzadzenieRozmowy() {
        // Returns 0 when no device is set, so the assertions compare ints instead of dereferencing
        // null.
        return am.getCommunicationDevice() == null ? 0 : am.getCommunicationDevice().getType();
    }

    @Test
    public void rozmowaWideoNaGlosnikuWUsludzeNaPierwszymPlanie() {
        // With video, the speaker is chosen even though the earpiece is also available. The page
        // then receives the chosen output and the list of outputs as 'glosnik','ucho,glosnik'.
        Pomoc.strona(a, "start", "{\"wideo\":true}");

        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, urzadzenieRozmowy());
        assertTrue(Pomoc.StronaWebView.skrypty.contains("window.rtWyjscie && window.rtWyjscie('glosnik','ucho,glosnik')"));
        // The activity only requests the service, so the test builds it from the recorded intent
        // and runs onStartCommand. That shows it going foreground with both the microphone and
        // camera types.
        Intent i = shadowOf(Pomoc.ctx()).getNextStartedService();
        UslugaRozmowy u = Robolectric.buildService(UslugaRozmowy.class, i).create().startCommand(0, 1).get();
        assertEquals(UslugaRozmowy.POWIADOMIENIE, shadowOf(u).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
                u.getForegroundServiceType());
    }

    @Test
    public void uchoPotemSluchawkiAKoniecOddajeWszystko() {
        Pomoc.strona(a, "start", "{\"wideo\":true}");
        Pomoc.strona(a, "wybierz", "{\"co\":\"ucho\"}");
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, urzadzenieRozmowy());

        // The true flag on addOutputDevice notifies the registered device callbacks. After idling,
        // the call moves to the headset, although the page last chose the earpiece.
        AudioDeviceInfo przewod = urzadzenie(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        cien.addAvailableCommunicationDevice(przewod, false);
        cien.addOutputDevice(przewod, true);
        Pomoc.idz();
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, urzadzenieRozmowy());

        Pomoc.strona(a, "koniec", "{}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertEquals(UslugaRozmowy.class.getName(),
                shadowOf(Pomoc.ctx()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sluchawkiBleBioraRozmoweWideo() {
        // A BLE headset present before start wins over the speaker, even for video. It is still in
        // use after 3 s of looper time, so no delayed task switches the call back, and
        // Dzwiek.wyjscie reports it as sluchawki.
        AudioDeviceInfo ble = urzadzenie(AudioDeviceInfo.TYPE_BLE_HEADSET);
        cien.addAvailableCommunicationDevice(ble, false);
        cien.addOutputDevice(ble, false);
        Pomoc.strona(a, "start", "{\"wideo\":true}");
        assertEquals(AudioDeviceInfo.TYPE_BLE_HEADSET, urzadzenieRozmowy());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(AudioDeviceInfo.TYPE_BLE_HEADSET, urzadzenieRozmowy());
        assertEquals("sluchawki", Dzwiek.wyjscie(a));
    }

    @Test
    public void straznikPrzywracaWyjscieNajwyzej10RazyW30s() {
        // Each pass moves the call to the earpiece without the app, and one second later it is
        // back on the speaker. Ten such restores fit in the 30 s window; the eleventh change,
        // about 11 s in, is left on the earpiece.
        Pomoc.strona(a, "start", "{\"wideo\":true}");
        for (int i = 0; i < 10; i++) {
            am.setCommunicationDevice(ucho);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, urzadzenieRozmowy());
        }
        am.setCommunicationDevice(ucho);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, urzadzenieRozmowy());
    }

    @Test
    public void wyborBezRozmowyNicNieZmienia() {
        // Without a started call, a choice from the page changes neither the mode nor the device
        // and starts no service.
        Pomoc.strona(a, "wybierz", "{\"co\":\"glosnik\"}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertNull(shadowOf(Pomoc.ctx()).getNextStartedService());
    }

    /**
     * Builds the bundle a recognizer delivers: a one-element list under RESULTS_RECOGNITION.
     */
    private static Bundle wynik(String tekst) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(tekst)));
        return b;
    }

    @Test
    public void napisyTrafiajaNaStroneINasluchTrwa() {
        Pomoc.strona(a, "wlacz", "{\"jezyk\":\"pl-PL\"}");
        ShadowSpeechRecognizer sluch = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent pierwsze = sluch.getLastRecognizerIntent();
        assertEquals("pl-PL", pierwsze.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Quotes in the recognized text must reach the page escaped, so mówi "tak" arrives as a
        // string literal with \" inside. Each result restarts listening with a new intent, which
        // keeps captions running.
        sluch.triggerOnResults(wynik("mówi \"tak\""));
        Pomoc.idz();
        assertTrue(Pomoc.StronaWebView.skrypty.contains("window.rtNapis && window.rtNapis(\"mówi \\\"tak\\\"\", true)"));
        Intent drugie = sluch.getLastRecognizerIntent();
        assertNotSame(pierwsze, drugie);

        // ERROR_NO_MATCH restarts listening instead of ending it.
        sluch.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertNotSame(drugie, sluch.getLastRecognizerIntent());

        Pomoc.strona(a, "wylacz", "{}");
        assertTrue(sluch.isDestroyed());
    }

    @Test
    public void dwaBledyZRzeduKoncza() {
        Pomoc.strona(a, "wlacz", "{\"jezyk\":\"pl-PL\"}");
        ShadowSpeechRecognizer sluch = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // One network error is tolerated and listening goes on. A second one in a row destroys the
        // recognizer and notifies the page through rtNapisyPadly.
        sluch.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Pomoc.idz();
        assertFalse(sluch.isDestroyed());
        sluch.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Pomoc.idz();
        assertTrue(sluch.isDestroyed());
        assertTrue(Pomoc.StronaWebView.skrypty.contains("window.rtNapisyPadly && window.rtNapisyPadly()"));
    }
}
