// Stand-in for Firebase Cloud Messaging's client (the served SDK needs Google Play services and Google's
// servers): topic subscriptions are kept on the device, in the app's SharedPreferences.
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(topics());
        topics.add(topic);
        prefs().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to. */
    public Set<String> topics() {
        return prefs().getStringSet("topics", new HashSet<>());
    }

    private static android.content.SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
            return app.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
