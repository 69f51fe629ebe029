// Zastępstwo (stand-in) Firebase Cloud Messaging, którego nie ma w Maven Central: tylko to, co
// woła aplikacja. Prawdziwa usługa odbiera pushe z FCM; ta nie robi nic, a testy same wołają
// onMessageReceived i onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Przyszła wiadomość push. */
    public void onMessageReceived(RemoteMessage wiadomosc) {
    }

    /** FCM nadał nowy token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intencja) {
        return null;
    }
}
