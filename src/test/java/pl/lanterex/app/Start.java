package pl.lanterex.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Przykład z README: Robolectric zamiast telefonu startuje aplikację i mówi, co otworzyła. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity a = Pomoc.glowna(new Intent(Pomoc.ctx(), MainActivity.class));
        // Prints the address only and asserts nothing, so it passes whatever is opened.
        System.out.println("WebView otworzył: " + Pomoc.adres(a));
    }
}
