package pl.lanterex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Guzik "odrzuć" z powiadomienia: zgłasza odrzucenie, chowa powiadomienie i zamyka ekran połączenia. */
public class Odrzucenie extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent i) {
        // A missing id gives 0. Hiding and closing still run with 0.
        int tel = i.getIntExtra(Telefon.EXTRA_TEL, 0);
        Telefon.odrzuc(i.getStringExtra(Telefon.EXTRA_NIE_URL), tel);
        Telefon.schowaj(ctx, tel);
        EkranTelefonu.zamknij(tel);
    }
}
