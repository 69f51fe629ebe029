/*
 * Checks that rejecting a call with Telefon.odrzuc posts the call id to a portal address, together
 * with the WebView cookie, an Origin header and the XMLHttpRequest marker. It also checks that a
 * target outside the portal produces no POST at the server. The Portal rule runs a local HTTPS
 * server around each test.
 */
package pl.lanterex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import portal.SerwerPortalu;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PortalTest {

    @Rule
    public final Pomoc.Portal portal = new Pomoc.Portal();

    @Test
    public void odrzucenieIdzieNaPortalZCiasteczkamiWebView() throws Exception {
        CookieManager.getInstance().setCookie(Telefon.PORTAL, "sesja=abc123");
        Telefon.odrzuc(Telefon.PORTAL + "/rozmowy/nie", 51);

        // post blocks for up to 5000 ms on the server's queue, so the request may arrive after
        // odrzuc has returned.
        SerwerPortalu.Post p = portal.serwer.post(5000);
        assertEquals("/rozmowy/nie", p.sciezka);
        assertEquals("{\"id\":51}", p.tresc);
        assertEquals(Telefon.PORTAL, p.naglowki.getFirst("Origin"));
        assertEquals("XMLHttpRequest", p.naglowki.getFirst("X-Requested-With"));
        assertEquals("sesja=abc123", p.naglowki.getFirst("Cookie"));

        Telefon.odrzuc("https://obcy.example/rozmowy/nie", 52);
        // A null after 500 ms means the portal server received nothing for the foreign address.
        assertNull(portal.serwer.post(500));
    }
}
