/*
 * Static helpers for Firebase: the signed-in user and uid, database and storage references built
 * from resource ids, and a restart that schedules an activity launch and then ends the process.
 */
package me.melvovio.gh_hookup.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import me.melvovio.gh_hookup.BaseActivity;
import me.melvovio.gh_hookup.R;

public class Client {

    public static FirebaseAuth getInstance() {
        return FirebaseAuth.getInstance();
    }

    public static FirebaseUser getCurrentUser() {
        return getInstance().getCurrentUser();
    }

    public static String getUid() {
        // Returns null when nobody is signed in.
        return getCurrentUser() != null ? getCurrentUser().getUid() : null;
    }

    public static DatabaseReference getDatabaseReference(Context context, String child) {
        // A null or empty child gives the database root; otherwise, for example, "users" gives the
        // node under the root.
        return TextUtils.isEmpty(child)
                ? FirebaseDatabase.getInstance(context.getString(R.string.database_id)).getReference()
                : FirebaseDatabase.getInstance(context.getString(R.string.database_id)).getReference().child(child);
    }

    public static StorageReference getStorageReference(Context context, String child) {
        String url = "gs://" + context.getString(R.string.storage_id);
        return TextUtils.isEmpty(child)
                ? FirebaseStorage.getInstance().getReferenceFromUrl(url) : FirebaseStorage.getInstance().getReferenceFromUrl(url).child(child);
    }

    public static void forceRestartActivity(Context context, Class<? extends BaseActivity> klass) {
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so only
        // the latest target is launched.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 123456, new Intent(context, klass),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 500 ms later, after the exit below, and starts the activity in a new
        // process; without an AlarmManager the app just closes.
        if (alarmManager != null) alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500L, pendingIntent);
        // The cast needs an Activity context; any other context throws ClassCastException.
        ActivityCompat.finishAffinity((Activity) context);
        System.exit(0);
    }


}
