package pl.lanterex.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.core.content.IntentCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Instalacja pobranej aktualizacji przez systemowy PackageInstaller; odbiera też jego odpowiedź. */
public class Instalator extends BroadcastReceiver {

    private static final String EXTRA_NA_ZADANIE = "pl.lanterex.app.NA_ZADANIE";
    private static final String TYP_APK = "application/vnd.android.package-archive";

    /** Sesja instalacji z pobranego pliku; `naZadanie` = człowiek sam stuknął w powiadomienie. */
    static void zainstaluj(Context ctx, Uri plik, boolean naZadanie) throws IOException {
        PackageInstaller instalator = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams parametry =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parametry.setAppPackageName(ctx.getPackageName());
        int numer = instalator.createSession(parametry);
        try (PackageInstaller.Session sesja = instalator.openSession(numer)) {
            try (InputStream in = ctx.getContentResolver().openInputStream(plik);
                 OutputStream out = sesja.openWrite("aplikacja.apk", 0, -1)) {
                if (in == null) throw new IOException("brak pliku " + plik);
                przepisz(in, out);
                sesja.fsync(out);
            }
            // Odpowiedź wraca do tego odbiornika; system dopisuje do intencji stan (EXTRA_STATUS).
            Intent odpowiedz = new Intent(ctx, Instalator.class).putExtra(EXTRA_NA_ZADANIE, naZadanie);
            PendingIntent dokad = PendingIntent.getBroadcast(ctx, numer, odpowiedz,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            sesja.commit(dokad.getIntentSender());
        }
    }

    /** Stara droga: okno instalacji na kopii pliku podanej przez FileProvider. */
    static void staraDroga(Context ctx, Uri plik) throws IOException {
        File kopia = new File(ctx.getCacheDir(), "aktualizacja.apk");
        try (InputStream in = ctx.getContentResolver().openInputStream(plik);
             OutputStream out = new FileOutputStream(kopia)) {
            if (in == null) throw new IOException("brak pliku " + plik);
            przepisz(in, out);
        }
        Uri adres = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".pliki", kopia);
        ctx.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(adres, TYP_APK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onReceive(Context ctx, Intent i) {
        // Bez stanu nie ma czego zgłaszać.
        int stan = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        if (stan == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent okno = IntentCompat.getParcelableExtra(i, Intent.EXTRA_INTENT, Intent.class);
            if (okno != null && i.getBooleanExtra(EXTRA_NA_ZADANIE, false)) {
                ctx.startActivity(okno.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Aktualizacja.oknoPokazane(ctx);
            } else {
                // w tle okna nie podnosimy: przypomnienie poczeka na stuknięcie
                Aktualizacja.czekaNaPotwierdzenie(ctx);
            }
        } else if (stan != PackageInstaller.STATUS_SUCCESS) {
            // niepowodzenie albo rezygnacja: następne stuknięcie idzie starą drogą
            Aktualizacja.oknoZamkniete(ctx);
            Aktualizacja.zapiszPowod(ctx, "instalacja" + stan);
        }
    }

    private static void przepisz(InputStream in, OutputStream out) throws IOException {
        byte[] bufor = new byte[64 * 1024];
        for (int n; (n = in.read(bufor)) != -1; ) out.write(bufor, 0, n);
    }
}
