/*
 * Listens for the system download-complete broadcast. Only when the finished download's id equals
 * the one Aktualizacja.pobieranie reports does it look up the downloaded file's Uri and pass it,
 * with Aktualizacja.pobieranyKod, to Aktualizacja.udanePobranie.
 */
package pl.lanterex.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Koniec pobierania: gdy to pobieranie aktualizacji, przekazuje plik do Aktualizacja. */
public class PobraneWydanie extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intencja) {
        if (intencja == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intencja.getAction()))
            return;
        // A missing extra yields -1, which the id < 0 test rejects.
        long id = intencja.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id < 0 || id != Aktualizacja.pobieranie(ctx)) return;
        try {
            DownloadManager mgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (mgr == null) return;
            Uri plik = mgr.getUriForDownloadedFile(id);
            // Exceptions here are swallowed, so a failed lookup simply ends the broadcast with no
            // handoff.
            Aktualizacja.udanePobranie(ctx, plik, Aktualizacja.pobieranyKod(ctx));
        } catch (Exception ignored) {
        }
    }
}
