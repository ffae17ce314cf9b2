/*
 * Starts the splash screen under Robolectric, waits up to 30 seconds for it to finish, and checks
 * which screen it launched next: sign-in when nobody is signed in, or the main screen once
 * TestSupport has signed in a phone number.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts (SoulApp from the manifest) and the splash routes by sign-in state. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Intent startSplash() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash routes only after its sign-in check, so the next started intent is read only
        // once it is finishing; read earlier, it could still be null.
        TestSupport.until(splash::isFinishing, 30000);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void signedOutGoesToSignIn() {
        assertEquals(SignInActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void signedInGoesToMain() {
        TestSupport.signIn("+15550100");
        assertEquals(MainActivity.class.getName(), startSplash().getComponent().getClassName());
    }
}
