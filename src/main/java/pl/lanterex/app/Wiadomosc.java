package pl.lanterex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

/**
 * Wiadomość z portalu — zwykłe powiadomienie na własnym kanale; stuknięcie otwiera jej adres
 * w głównej aktywności.
 */
public final class Wiadomosc {

  /** Nazwa kanału wiadomości. */
  public static final String KANAL = "wiadomosc1";

  /** Baza numerów powiadomień (poza telefonami, alarmami i aktualizacją). */
  private static final int BAZA = 4000000;

  private Wiadomosc() {}

  /** Zakłada kanał, jeśli go jeszcze nie ma. */
  private static void zalozKanal(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
    if (mgr == null || mgr.getNotificationChannel(KANAL) != null) return;

    NotificationChannel kanal = new NotificationChannel(
        KANAL, "Wiadomości", NotificationManager.IMPORTANCE_DEFAULT);
    kanal.setDescription("Wiadomości z portalu");
    mgr.createNotificationChannel(kanal);
  }

  /** Pokazuje wiadomość. Brak któregoś pola nie jest błędem. */
  public static void pokaz(Context ctx, Map<String, String> d) {
    zalozKanal(ctx);

    String tytul = napis(d.get("title"), ctx.getString(R.string.app_name));
    String tresc = napis(d.get("body"), "");
    String adres = napis(d.get("url"), "/");

    // Ten sam tag, a bez tagu ten sam adres, zastępuje wcześniejszą wiadomość.
    int id = BAZA + Math.abs(napis(d.get("tag"), adres).hashCode() % 100000);

    Intent wejscie = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(Telefon.EXTRA_ADRES, adres);
    PendingIntent wejdz = PendingIntent.getActivity(ctx, id, wejscie,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, KANAL)
        .setSmallIcon(R.drawable.ic_powiadomienie)
        .setColor(Telefon.ZLOTY)
        .setContentTitle(tytul)
        .setContentText(tresc)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(tresc))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .setContentIntent(wejdz);

    try {
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {
      // Brak zgody na powiadomienia.
    }
  }

  private static String napis(String w, String zapas) {
    return (w == null || w.trim().isEmpty()) ? zapas : w;
  }
}
