/*
 * Exercises the account actions under Settings: log out, delete the account and change the phone
 * number. Before each test the device waits for its Pushy token, signs in, writes a profile and a
 * saved entered number, stores the device token, and waits until the PushyServer holds the user's
 * lowercased topic. tapAccount opens Settings, enters the account screen and taps one preference.
 * idleUntilExit runs the looper until the app tries to exit, and assertRestartedAtSignIn checks
 * what that restart leaves behind. closeHome runs after every test.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.security.Permission;
import java.util.Set;

import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.Settings;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.UserDatabase;
import me.pushy.sdk.Pushy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import standin.PushyServer;

/**
 * Jobs 4-6 of issue 8: Settings → Account: log out, delete the account, change the phone number. The device registers
 * with the Pushy stand-in at app start and subscribes the user's topic as Home does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {

    private static PushyServer pushy;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set in signIn: the signed-in uid and this device's Pushy token, whose topic set the
     * assertions read.
     */
    private String uid, token;
    /**
     * Set by tapAccount; current() and the finishing checks read it.
     */
    private SettingsActivity settings;

    @BeforeClass
    public static void startPushy() throws Exception {
        pushy = TestSupport.startPushy();
    }

    @AfterClass
    public static void stopPushy() {
        pushy.stop();
    }

    @Before
    public void signIn() {
        TestSupport.until(() -> Pushy.isRegistered(app), 30000);
        uid = TestSupport.signIn("+15550200");
        UserModel user = new UserModel(uid, "Ada", "", "", "", "TYPING_NONE", 1L);
        user.setPhone("+15550200");
        db("users/" + uid).setValue(user);
        // Saved so that assertRestartedAtSignIn can show the restart clears it.
        new Settings(app).save("SET_REG_ENTERED_NUMBER", "5550200");
        assertTrue(new UserDatabase(app).updateDeviceToken());
        token = Pushy.getDeviceCredentials(app).token;
        // The topic uses the lowercased uid, just as a push to "BobUid" goes to push_bobuid in
        // PushTest.
        TestSupport.until(() -> pushy.topics.get(token).contains("push_" + uid.toLowerCase()), 30000);
    }

    private DatabaseReference db(String path) {
        return Client.getDatabaseReference(app, path);
    }

    /** Opens Settings → Account and taps the preference with the given key. */
    private void tapAccount(String key) {
        tapAccount(key, Robolectric.buildActivity(SettingsActivity.class));
    }

    /** As {@link #tapAccount(String)}, from the home screen's top panel; home keeps listening under Settings. */
    private void tapAccountFromHome(String key) {
        // Starting from home keeps MainActivity alive beneath Settings, so deletion runs while
        // home is still listening.
        MainActivity main = MainActivityTest.startMain();
        main.findViewById(R.id.btn_options).performClick();
        MainActivityTest.clickMenu("Settings");
        // Settings is built from the exact intent that home started.
        tapAccount(key, Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()));
    }

    private void tapAccount(String key, ActivityController<SettingsActivity> controller) {
        settings = controller.setup().get();
        // Each idle lets the previous click's fragment change settle, so current() returns the new
        // screen.
        TestSupport.idle(500);
        current().findPreference("pref_account").performClick();
        TestSupport.idle(500);
        current().findPreference(key).performClick();
    }

    private PreferenceFragmentCompat current() {
        // Whichever preference fragment currently fills R.id.settings; clicking pref_account
        // replaces it with the account screen.
        Fragment f = settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        return (PreferenceFragmentCompat) f;
    }

    /** Runs the app until Client.forceRestartActivity ends the process (System.exit is refused, so the JVM lives). */
    private void idleUntilExit() {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes; only exit is refused, with the exit status in
            // the exception message.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exit must happen within the 3 s idle. If no exit is attempted, assertThrows
            // fails.
            assertThrows(SecurityException.class, () -> TestSupport.idle(3000));
        } finally {
            // Restored even on failure, so later tests run under the previous manager.
            System.setSecurityManager(before);
        }
    }

    /** What the restart leaves: signed out, progress cleared, the topic left, sign-in scheduled (immutable), the task closed. */
    private void assertRestartedAtSignIn() {
        assertNull(Client.getUid());
        assertNull(new Settings(app).getString("SET_REG_ENTERED_NUMBER", null));
        // An empty set means the device left the user's topic.
        assertEquals(Set.of(), pushy.topics.get(token));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's PendingIntent must target SignInActivity and be immutable.
        ShadowPendingIntent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation);
        assertEquals(SignInActivity.class.getName(), restart.getSavedIntent().getComponent().getClassName());
        assertTrue(restart.isImmutable());
        assertTrue(settings.isFinishing());
    }

    @After
    public void closeHome() {
        // Closes any home screen that MainActivityTest opened.
        MainActivityTest.closeMain();
    }

    @Test
    public void logoutRestartsAtSignIn() {
        tapAccount("pref_logout");
        idleUntilExit();
        assertRestartedAtSignIn();
        // Logging out keeps the user's profile node.
        assertNotNull(TestSupport.read("users/" + uid));
    }

    @Test
    public void logoutOfAnUnregisteredDeviceShowsErrorAndStaysSignedIn() {
        // Without a Pushy registration, logout shows the unknown-error toast and the user stays
        // signed in on Settings.
        Pushy.unregister(app);
        tapAccount("pref_logout");
        TestSupport.idle(1000);
        assertEquals(app.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertEquals(uid, Client.getUid());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void deleteAccountRemovesTheUsersNodes() {
        // Seeds the user's own nodes, another user's copy of a chat with them, an unrelated chat
        // and another user's profile. Deletion must remove only the first two groups.
        db("contacts/" + uid + "/other").setValue(true);
        db("blocked_users/" + uid + "/other").setValue(true);
        db("user_settings/" + uid + "/muted_updates/0").setValue("other");
        db("messages/" + uid + "/other/m1").setValue(new ChatModel(uid, "other", "hi", null));
        db("messages/other/" + uid + "/m1").setValue(new ChatModel("other", uid, "hi", null));
        db("messages/other/third/m2").setValue(new ChatModel("other", "third", "kept", null));
        db("users/other/name").setValue("Grace");

        tapAccountFromHome("pref_delete_account");
        idleUntilExit();
        assertRestartedAtSignIn();
        // The "messages/other/" entry checks that other users' copies of chats with the deleted
        // user are removed too.
        for (String path : new String[]{"users/", "contacts/", "blocked_users/", "user_settings/", "messages/", "messages/other/"}) {
            assertNull(path, TestSupport.read(path + uid));
        }
        assertEquals("kept", TestSupport.read("messages/other/third/m2/message"));
        assertEquals("Grace", TestSupport.read("users/other/name"));
    }

    @Test
    public void changeNumberKeepsTheAccount() {
        tapAccount("pref_change_number");
        // The change-number screen is built from the intent that Settings started.
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ((com.hbb20.CountryCodePicker) change.findViewById(R.id.country_picker)).setCountryForNameCode("US");
        ((EditText) change.findViewById(R.id.input_number)).setText("5550201");
        change.findViewById(R.id.btn_continue).performClick();
        TestSupport.idle(500);
        EditText code = change.findViewById(R.id.input_code);
        assertTrue(code.isShown());

        String sent = TestSupport.lastSmsCode();
        // Makes a wrong code by changing only the first digit: a leading 1 becomes 2, anything
        // else becomes 1, so 482913 would become 182913.
        code.setText(sent.charAt(0) == '1' ? "2" + sent.substring(1) : "1" + sent.substring(1));
        change.findViewById(R.id.btn_verify).performClick();
        TestSupport.idle(500);
        assertEquals("The verification code is invalid.", ShadowToast.getTextOfLatestToast());
        // A rejected code leaves the stored phone unchanged.
        assertEquals("+15550200", TestSupport.read("users/" + uid + "/phone"));

        code.setText(sent);
        change.findViewById(R.id.btn_verify).performClick();
        TestSupport.idle(500);
        assertEquals("+15550201", TestSupport.read("users/" + uid + "/phone"));
        assertTrue(change.isFinishing());
        // Signing out and back in with the new number must return the same uid, which shows the
        // account itself was kept.
        FirebaseAuth.getInstance().signOut();
        assertEquals(uid, TestSupport.signIn("+15550201"));
    }
}
