// Zastępstwo (stand-in) wiadomości Firebase Cloud Messaging: same dane pusha.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> dane;

    public RemoteMessage(Map<String, String> dane) {
        // Takes a map, unlike Firebase's class, which takes a Bundle.
        this.dane = dane;
    }

    public Map<String, String> getData() {
        return dane;
    }
}
