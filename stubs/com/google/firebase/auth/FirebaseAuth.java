// Stand-in for Firebase Auth's FirebaseAuth, which the registry does not serve (a sign-in service is
// not rebuilt): phone sign-in against the codes PhoneAuthProvider "sends"; the signed-in number is
// kept in the app's SharedPreferences, so it lasts across restarts.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** null when signed out. */
    public FirebaseUser getCurrentUser() {
        String phone = prefs().getString("phone", null);
        return phone == null ? null : new FirebaseUser(phone);
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /** Succeeds only with the code sent for the credential's verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = phoneOf(credential);
        if (phone == null) return invalidCode();
        prefs().edit().putString("phone", phone).apply();
        FirebaseUser user = new FirebaseUser(phone);
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        prefs().edit().remove("phone").apply();
    }

    /** The number the credential's code was sent to (the code is then used up), or null. */
    static String phoneOf(PhoneAuthCredential credential) {
        String key = "verification_" + credential.verificationId, sent = prefs().getString(key, null);
        if (sent == null || !sent.startsWith(credential.smsCode + " ")) return null;
        prefs().edit().remove(key).apply();
        return sent.substring(sent.indexOf(' ') + 1);
    }

    static <T> Task<T> invalidCode() {
        return Tasks.forException(new FirebaseException("The verification code is invalid."));
    }

    static SharedPreferences prefs() {
        try {
            Context app = (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
            return app.getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
