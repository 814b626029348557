// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging).
// Messages come from Google's FCM servers, which these machines cannot reach. A message is a
// Bundle as FCM delivers it: "from" is the sender ("/topics/<name>" for topic messages), and the
// other plain keys are the data payload; keys starting with "google." or "gcm.", and
// "collapse_key" and "message_type", are FCM's own. Build one with new RemoteMessage(bundle).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !isReserved(key)) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    private static boolean isReserved(String key) {
        return key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
                || key.startsWith("google.") || key.startsWith("gcm.");
    }

    @Override
    public String toString() {
        return "RemoteMessage[from=" + getFrom() + ", data=" + getData() + "]";
    }
}
