// Stand-in for Firebase Cloud Messaging (no Google services host here): a message over its bundle; data are the
// string entries outside the reserved keys, the notification comes from gcm.n.* (or gcm.notification.*) keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase, which also drops the message_type key, this stub keeps it in the
            // data.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        // Builds a fresh Notification on each call, whereas Firebase keeps and returns the first
        // one.
        Notification n = new Notification();
        return n.title == null && n.body == null ? null : n;
    }

    private String notificationText(String key) {
        String text = bundle.getString("gcm.n." + key);
        return text != null ? text : bundle.getString("gcm.notification." + key);
    }

    public class Notification {
        private final String title = notificationText("title"), body = notificationText("body");

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
