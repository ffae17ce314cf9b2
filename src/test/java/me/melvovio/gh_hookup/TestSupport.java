package me.melvovio.gh_hookup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.FirebaseException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLog;

/** Shared steps of the tests: letting the app run, and signing in as a person would. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper for the given app time, giving background threads real time too. */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads the last code "sent" to the phone (the sign-in stand-in logs it under the tag SMS). */
    static String lastSmsCode() {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMS")) {
            code = item.msg.substring(item.msg.length() - 6);
        }
        return code;
    }

    /** Signs in with a phone number through the phone sign-in flow; returns the uid. */
    static String signIn(String phone) {
        String[] id = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override public void onVerificationCompleted(PhoneAuthCredential credential) { }
                    @Override public void onVerificationFailed(FirebaseException exception) { }
                    @Override public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }
                });
        idle(100);
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], lastSmsCode()));
        return FirebaseAuth.getInstance().getUid();
    }

    /** Writes a value at a database path, as another device would. */
    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle(100);
    }

    /** Reads the plain value at a database path (maps, lists, strings, numbers), or null. */
    static Object get(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
                    @Override public void onCancelled(DatabaseError error) { }
                });
        idle(100);
        return value[0];
    }
}
