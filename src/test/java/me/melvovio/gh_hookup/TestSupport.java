package me.melvovio.gh_hookup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.FirebaseException;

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

    /**
     * Starts the manifest's androidx.startup provider (it initialises WorkManager) as Android does at process start;
     * Robolectric creates providers only on first use, keeps library statics from earlier tests (cleared first) and
     * leaves the process name unset (WorkManager runs work only in the app's default process).
     */
    static void startWorkManager() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        try {
            for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{
                    androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                    androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                    androidx.startup.AppInitializer.class.getDeclaredField("sInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "me.melvovio.gh_hookup.androidx-startup");
    }
}
