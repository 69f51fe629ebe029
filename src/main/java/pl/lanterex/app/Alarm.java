package pl.lanterex.app;

import android.app.Notification;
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
 * Alarm — powiadomienie techniczne o awarii portalu, pokazywane na osobnym kanale
 * o wysokiej ważności, z wibracją i widoczne na zablokowanym ekranie.
 */
public final class Alarm {

  /** Nazwa kanału alarmów. */
  public static final String KANAL = "alarm1";

  /** Stare nazwy kanałów, usuwane przy zakładaniu nowego. */
  private static final String[] KANALY_STARE = new String[] {};

  /** Baza numerów powiadomień (nie miesza się z innymi sygnałami). */
  private static final int BAZA = 3000000;

  private Alarm() {}

  /**
   * Zakłada kanał, jeśli go jeszcze nie ma. Można wołać często — drugi raz nic nie zrobi.
   */
  public static void zalozKanal(Context ctx) {
    // Notification channels exist only from Android O (API 26); on older systems the priority set
    // on the builder stands in for the channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
    // An existing channel returns early, so a change to its name, importance or vibration here
    // never reaches installs that already have it; only a new channel name does.
    if (mgr == null || mgr.getNotificationChannel(KANAL) != null) return;

    // Posprzątaj kanały z dawnych wersji.
    for (String stary : KANALY_STARE) mgr.deleteNotificationChannel(stary);

    NotificationChannel kanal = new NotificationChannel(
        KANAL, "Awarie portalu", NotificationManager.IMPORTANCE_HIGH);
    kanal.setDescription("Sygnał techniczny: strona portalu nie odpowiada");
    kanal.enableVibration(true);
    kanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // widać na zablokowanym ekranie
    mgr.createNotificationChannel(kanal);
  }

  /** Pokazuje alarm. Dane przychodzą z serwera; brak któregoś pola nie jest błędem. */
  public static void pokaz(Context ctx, Map<String, String> d) {
    zalozKanal(ctx);

    String tytul = napis(d.get("title"), "Serwis");
    String tresc = napis(d.get("body"), "");
    // Adres otwierany w głównej aktywności po stuknięciu.
    String adres = napis(d.get("url"), "/");

    // The id is BAZA plus a value in 0..99999, so alarms stay in 3000000..3099999. The same tag,
    // or the same address when there is no tag, replaces the earlier alarm rather than stacking.
    // Example: a hash of -1234567 gives -34567, then 34567, so the id is 3034567.
    int id = BAZA + Math.abs(napis(d.get("tag"), adres).hashCode() % 100000);

    Intent wejscie = new Intent(ctx, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(Telefon.EXTRA_ADRES, adres);
    // The id doubles as the request code, so alarms with different ids keep separate
    // PendingIntents. FLAG_UPDATE_CURRENT puts the newest address into a repeated one.
    PendingIntent wejdz = PendingIntent.getActivity(ctx, id, wejscie,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, KANAL)
        .setSmallIcon(R.drawable.ic_powiadomienie)
        .setColor(Telefon.ZLOTY)
        .setContentTitle(tytul)
        .setContentText(tresc)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(tresc))
        .setCategory(NotificationCompat.CATEGORY_ERROR)
        // Przed Androidem O ważność bierze się z priorytetu, nie z kanału.
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(wejdz);

    try {
      // From Android 13 a missing notification permission can throw here. The alarm is then
      // dropped without a trace.
      NotificationManagerCompat.from(ctx).notify(id, b.build());
    } catch (SecurityException ignored) {
      // Brak zgody na powiadomienia.
    }
  }

  /**
   * A null, empty or whitespace-only value gives the fallback. Any other value is returned
   * untrimmed.
   */
  private static String napis(String w, String zapas) {
    return (w == null || w.trim().isEmpty()) ? zapas : w;
  }
}
