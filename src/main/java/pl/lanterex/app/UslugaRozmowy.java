package pl.lanterex.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** Usługa na pierwszym planie: trzyma rozmowę z portalu (mikrofon, przy wideo też kamerę), gdy aplikacja jest w tle. */
public class UslugaRozmowy extends Service {

    private static final String KANAL = "rozmowa1";
    /** numer powiadomienia, poza telefonami (tel, 900000 + tel), alarmami i aktualizacją */
    static final int POWIADOMIENIE = 3100000;
    private static final String EXTRA_WIDEO = "rt_wideo";

    /** Startuje usługę albo odświeża jej rodzaj (wideo / głos). */
    static void start(Activity a, boolean wideo) {
        ContextCompat.startForegroundService(a,
                new Intent(a, UslugaRozmowy.class).putExtra(EXTRA_WIDEO, wideo));
    }

    static void stop(Activity a) {
        a.stopService(new Intent(a, UslugaRozmowy.class));
    }

    @Override
    public int onStartCommand(Intent intencja, int flagi, int numer) {
        zalozKanal(this);
        boolean wideo = intencja != null && intencja.getBooleanExtra(EXTRA_WIDEO, false);
        PendingIntent naWejscie = PendingIntent.getActivity(this, POWIADOMIENIE,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, KANAL)
                .setSmallIcon(R.drawable.ic_powiadomienie).setColor(Telefon.ZLOTY)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(wideo ? "Trwa rozmowa wideo" : "Trwa rozmowa")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(naWejscie);
        int typ = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | (wideo ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
        ServiceCompat.startForeground(this, POWIADOMIENIE, b.build(), typ);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intencja) {
        return null;
    }

    private static void zalozKanal(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);
        if (mgr == null || mgr.getNotificationChannel(KANAL) != null) return;
        NotificationChannel kanal = new NotificationChannel(KANAL, "Rozmowy", NotificationManager.IMPORTANCE_LOW);
        kanal.setDescription("Trwająca rozmowa z Portalu");
        mgr.createNotificationChannel(kanal);
    }
}
