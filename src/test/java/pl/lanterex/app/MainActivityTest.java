package pl.lanterex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startOtwieraAdresZPowiadomienia() {
        MainActivity a = Pomoc.glowna(new Intent(Pomoc.ctx(), MainActivity.class)
                .putExtra(Telefon.EXTRA_ADRES, "https://portal.example/sala/7"));
        assertEquals("https://portal.example/sala/7", Pomoc.adres(a));
    }

    @Test
    public void adresBezSerweraJestNaPortalu() {
        assertEquals("https://portal.example/", Pomoc.otworz(new Intent(Pomoc.ctx(), MainActivity.class)
                .putExtra(Telefon.EXTRA_ADRES, "/")));
    }

    @Test
    public void startProsiOZgodeNaPowiadomienia() {
        MainActivity a = Pomoc.glowna(new Intent(Pomoc.ctx(), MainActivity.class));
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }
}
