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

    /** Reads the value at a path of the database replacement (null when absent). */
    static Object read(String path) {
        Object[] value = new Object[1];
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child(path)
                .addListenerForSingleValueEvent(new me.melvovio.gh_hookup.listener.SimpleValueListener() {
                    @Override public void onSnapshot(com.google.firebase.database.DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }
                });
        idle(50);
        return value[0];
    }

    /** Writes a value (a model or a plain value) at a path of the database replacement. */
    static void write(String path, Object value) {
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle(50);
    }

    /** Runs the app until the condition holds, or fails after the given real time. */
    static void until(java.util.function.BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); idle(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + millis + " ms");
        }
    }

    /** Starts the Pushy stand-in on the port of R.string.pushy_endpoint; call it before the app starts (@BeforeClass). */
    static standin.PushyServer startPushy() throws Exception {
        return new standin.PushyServer(47321);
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

    /** The first view of the type in the tree, or null. */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks an item of the (AppCompat) popup menu shown last. */
    static void pickPopupItem(int item) {
        android.widget.ListView list = find(shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == item) list.performItemClick(null, i, 0);
        idle(500);
    }
}
