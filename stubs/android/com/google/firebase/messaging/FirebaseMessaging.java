// Stand-in for Firebase Cloud Messaging (no Google services host here): this install's token is made once and
// kept with the auto-init flag and the topics in the app's own preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs().edit().putBoolean("auto_init", enabled).apply();
    }

    public Task<String> getToken() {
        String token = prefs().getString("token", null);
        // The token is a random UUID kept in this app's preferences, where Firebase issues a token
        // registered with its servers.
        if (token == null) prefs().edit().putString("token", token = UUID.randomUUID().toString()).apply();
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs().getStringSet("topics", Set.of()));
        topics.add(topic);
        // The topic is only kept in local preferences and the returned task has already succeeded,
        // where Firebase subscribes through its servers.
        prefs().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }
}
