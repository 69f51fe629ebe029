// Zastępstwo (stand-in) portalu i serwera aktualizacji, których tu nie ma: mały serwer HTTPS na
// 127.0.0.1:443. GET podaje plik z danego katalogu wg ścieżki adresu (wersja.json,
// aplikacja.apk, zdjęcie — co test tam położy), POST odpowiada 200 i zachowuje, co przyszło.
// Nazwy portal.example i aktualizacje.example wskazują tu przez -Djdk.net.hosts.file, a klucz
// serwera bierze się z -Djavax.net.ssl.keyStore (argLine w pom.xml).
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

public final class SerwerPortalu implements AutoCloseable {

    /** Jeden POST: ścieżka, treść i nagłówki (Cookie, Origin...). */
    public static final class Post {
        public final String sciezka;
        public final String tresc;
        public final Headers naglowki;

        Post(String sciezka, String tresc, Headers naglowki) {
            this.sciezka = sciezka;
            this.tresc = tresc;
            this.naglowki = naglowki;
        }
    }

    private final HttpsServer serwer;
    private final BlockingQueue<Post> posty = new LinkedBlockingQueue<>();

    public SerwerPortalu(Path katalog) throws IOException, NoSuchAlgorithmException {
        serwer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serwer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        serwer.createContext("/", w -> {
            try (HttpExchange x = w) {
                String sciezka = x.getRequestURI().getPath();
                if ("POST".equals(x.getRequestMethod())) {
                    String tresc = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    posty.add(new Post(sciezka, tresc, x.getRequestHeaders()));
                    x.sendResponseHeaders(200, -1);
                    return;
                }
                Path plik = katalog.resolve(sciezka.substring(1));
                if (!Files.isRegularFile(plik)) {
                    x.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] dane = Files.readAllBytes(plik);
                x.sendResponseHeaders(200, dane.length);
                try (OutputStream out = x.getResponseBody()) {
                    out.write(dane);
                }
            }
        });
        serwer.start();
    }

    /** Następny POST, który przyszedł; null, gdy w tym czasie nic nie przyszło. */
    public Post post(long ms) throws InterruptedException {
        return posty.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        serwer.stop(0);
    }
}
