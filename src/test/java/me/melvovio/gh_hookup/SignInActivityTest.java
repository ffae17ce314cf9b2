/*
 * Runs the phone sign-in wizard under Robolectric page by page: number input, code check, profile,
 * then the finished page. Progress is tracked through the view pager's current item, 0 to 3. The
 * helpers find each page's view by fragment type and check the expected step first, so they must
 * be called in wizard order. Each open() replaces controller and activity, which lets tests
 * destroy the activity and reopen it to check that the wizard resumes. Codes come from
 * TestSupport.lastSmsCode, and sends and analytics events are counted from ShadowLog tags.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;
import com.shuhart.stepview.StepView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import me.melvovio.gh_hookup.ui.signin.phone.SignInFinishedFragment;
import me.melvovio.gh_hookup.ui.signin.phone.SignInPhoneInputFragment;
import me.melvovio.gh_hookup.ui.signin.phone.SignInPhoneVerifyFragment;
import me.melvovio.gh_hookup.ui.signin.phone.SignInProfileFragment;
import me.melvovio.gh_hookup.ui.views.SoulViewPager;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-3 of issue 8: phone sign-in through the wizard's pages, resending the code, the profile step. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Kept so tests can drive pause, stop and destroy. activity is the instance from the latest
     * open().
     */
    private ActivityController<SignInActivity> controller;
    private SignInActivity activity;

    private void open() {
        // setup runs create through resume. The idle gives the pages time to be made before page()
        // searches for them.
        controller = Robolectric.buildActivity(SignInActivity.class).setup();
        activity = controller.get();
        TestSupport.idle(1500);
    }

    private View page(Class<? extends Fragment> type) {
        // Searches the activity's fragments. A page that was never made fails the test with its
        // class name instead of returning null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not made");
    }

    private int step() {
        // The visible page: 0 number, 1 code, 2 profile, 3 finished, as the tests assert.
        return ((SoulViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem();
    }

    /** Opens the wizard, picks the US, enters the number and waits out the 30 s until the code can be typed. */
    private void enterNumber(String number) {
        open();
        View input = page(SignInPhoneInputFragment.class);
        ((CountryCodePicker) input.findViewById(R.id.country_picker)).setCountryForNameCode("US");
        ((EditText) input.findViewById(R.id.input_number)).setText(number);
        input.findViewById(R.id.btn_continue).performClick();
        TestSupport.idle(31000);
        assertEquals(1, step());
    }

    private void typeCode(String code) {
        assertEquals(1, step());
        EditText otp = page(SignInPhoneVerifyFragment.class).findViewById(R.id.otp_view);
        // The box must be enabled, meaning the lock has passed, before a code is typed.
        assertTrue(otp.isEnabled());
        // Setting the full code is enough to submit it; no button is pressed.
        otp.setText(code);
        TestSupport.idle(500);
    }

    private void enterName(String name) {
        assertEquals(2, step());
        View profile = page(SignInProfileFragment.class);
        ((EditText) profile.findViewById(R.id.input_name)).setText(name);
        profile.findViewById(R.id.btn_continue).performClick();
        TestSupport.idle(500);
    }

    private static String lastAnalyticsEvent() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Analytics");
        // The event name is the first word of the last Analytics log line, or null when nothing
        // was logged.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg.split(" ")[0];
    }

    @Test
    public void newNumberGoesThroughProfileToMain() {
        enterNumber("5550101");
        // The right code signs in a new user and moves to the profile page, so a uid exists before
        // any record is written.
        typeCode(TestSupport.lastSmsCode());
        assertEquals(2, step());
        String uid = Client.getUid();
        assertNotNull(uid);

        enterName("Ada Lovelace");
        assertEquals(3, step());
        assertEquals(3, ((StepView) activity.findViewById(R.id.step_view)).getCurrentStep());
        Map<?, ?> user = (Map<?, ?>) TestSupport.read("users/" + uid);
        assertEquals("Ada Lovelace", user.get("name"));
        assertEquals("+15550101", user.get("phone"));
        // Picking the US gives calling code 1, which joined with 5550101 makes the stored
        // +15550101.
        assertEquals(1, activity.getEnteredCountryCodeInt());
        assertEquals(uid, user.get("id"));
        assertEquals("sign_up", lastAnalyticsEvent());

        page(SignInFinishedFragment.class).findViewById(R.id.btn_continue).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Finishing removes the registration state, so the read falls back to the -1 default.
        assertEquals(-1, activity.getSettings().getInt("SET_REG_COMPLETE_STATE", -1));
    }

    @Test
    public void existingNumberSkipsProfile() {
        // Creates the account and a record with a device token, then signs out. The next sign-in
        // therefore finds an existing user.
        String uid = TestSupport.signIn("+15550102");
        UserModel old = new UserModel(uid, "Grace", "", "", "", "TYPING_NONE", 1L);
        old.setDeviceToken("token");
        Client.getDatabaseReference(org.robolectric.RuntimeEnvironment.getApplication(), "users").child(uid).setValue(old);
        FirebaseAuth.getInstance().signOut();

        enterNumber("5550102");
        typeCode(TestSupport.lastSmsCode());
        // An existing record skips the profile page and goes to step 3, logging login instead of
        // sign_up.
        assertEquals(3, step());
        assertEquals(uid, Client.getUid());
        assertEquals("login", lastAnalyticsEvent());
    }

    @Test
    public void wrongCodeIsRefused() {
        enterNumber("5550103");
        String code = TestSupport.lastSmsCode();
        // Changes only the first digit, to 2 if it was 1 and to 1 otherwise. The code always
        // differs but keeps its length.
        typeCode(code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        assertEquals(1, step());
        assertNull(Client.getUid());
        View verify = page(SignInPhoneVerifyFragment.class);
        assertEquals("The verification code is invalid.", ((TextView) verify.findViewById(R.id.otp_helper_text)).getText().toString());
        // The refused code is cleared from the box and no user is signed in.
        assertEquals("", ((EditText) verify.findViewById(R.id.otp_view)).getText().toString());
    }

    @Test
    public void resendGivesNewCodeAfterCountdown() {
        open();
        View input = page(SignInPhoneInputFragment.class);
        ((EditText) input.findViewById(R.id.input_number)).setText("5550104");
        input.findViewById(R.id.btn_continue).performClick();
        TestSupport.idle(1000);
        assertEquals(1, step());
        View resend = page(SignInPhoneVerifyFragment.class).findViewById(R.id.btn_resend);
        // Only 1000 ms have passed, so resend is locked. The next 30000 ms unlock it.
        assertFalse(resend.isEnabled());
        TestSupport.idle(30000);
        assertTrue(resend.isEnabled());

        // Each send logs under the SMS tag, so a resend adds exactly one entry and locks the
        // button again.
        int sent = ShadowLog.getLogsForTag("SMS").size();
        resend.performClick();
        TestSupport.idle(500);
        assertEquals(sent + 1, ShadowLog.getLogsForTag("SMS").size());
        assertFalse(resend.isEnabled());
        // Waits out the new lock, since typeCode requires the box to be enabled.
        TestSupport.idle(30000);
        typeCode(TestSupport.lastSmsCode());
        assertEquals(2, step());
    }

    @Test
    public void wizardResumesAfterRestart() {
        enterNumber("5550105");
        // Reopening after destroy must return to step 1 and send a fresh code, one more SMS log
        // entry.
        controller.pause().stop().destroy();
        int sent = ShadowLog.getLogsForTag("SMS").size();
        open();
        assertEquals(1, step());
        assertEquals(1, ((StepView) activity.findViewById(R.id.step_view)).getCurrentStep());
        assertEquals(sent + 1, ShadowLog.getLogsForTag("SMS").size());
        TestSupport.idle(30000);
        typeCode(TestSupport.lastSmsCode());
        assertEquals(2, step());

        // Restarted at the profile step, the home screen sends the signed-in user back to it.
        controller.pause().stop().destroy();
        // Only created, not resumed. The unfinished profile makes MainActivity start sign-in
        // again.
        Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open();
        assertEquals(2, step());
        enterName("Ada");
        // The phone from the first session is still what the saved record gets after both
        // restarts.
        assertEquals("+15550105", ((Map<?, ?>) TestSupport.read("users/" + Client.getUid())).get("phone"));
    }

    /** A resend while the first countdown runs restarts the 30 s lock, and leaving then stops the countdown (finds 18, 35). */
    @Test
    public void resendDuringCountdownRestartsTheLockAndLeavingStopsIt() {
        enterNumber("5550108");
        controller.pause().stop().destroy();
        open(); // sends the code again 1 s after the code page's countdown began
        // Just under 30 s after the resend the box is still locked, so the lock restarted at the
        // resend.
        TestSupport.idle(28800);
        assertFalse(page(SignInPhoneVerifyFragment.class).findViewById(R.id.otp_view).isEnabled());
        controller.pause().stop().destroy();
        // Idles past the end of the lock after destroy. The test passes only if nothing fails
        // then.
        TestSupport.idle(2000);
    }

    @Test
    public void emptyOrInvalidNameIsRefused() {
        enterNumber("5550106");
        typeCode(TestSupport.lastSmsCode());
        // A blank name and one starting with a digit both stay on step 2 with an error on the
        // field, and no record is written.
        for (String name : new String[]{"  ", "4ever"}) {
            enterName(name);
            assertEquals(2, step());
            assertNotNull(((EditText) page(SignInProfileFragment.class).findViewById(R.id.input_name)).getError());
        }
        assertNull(TestSupport.read("users/" + Client.getUid()));
    }

    @Test
    public void profilePhotoIsPickedCroppedAndUploaded() throws Exception {
        enterNumber("5550107");
        typeCode(TestSupport.lastSmsCode());
        String uid = Client.getUid();
        // Tapping the avatar starts a GET_CONTENT pick. The picked file goes to the cropper, whose
        // OK result is handed back before the name step.
        page(SignInProfileFragment.class).findViewById(R.id.image_user).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        TestSupport.idle(500);
        // The last button in the cropper's button row is OK, so this depends on the cropper's
        // layout order.
        LinearLayout bar = (LinearLayout) ((LinearLayout) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // OK
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        TestSupport.idle(1000);

        // Confirming the name saves the record together with the uploaded photo URL.
        enterName("Ada");
        Uri url = Uri.parse((String) TestSupport.read("users/" + uid + "/photo"));
        // The URL's path points into storage/users/<uid>/, and the file there is not empty.
        assertTrue(url.getPath().contains("/storage/users/" + uid + "/"));
        assertTrue(new File(url.getPath()).length() > 0);
    }
}
