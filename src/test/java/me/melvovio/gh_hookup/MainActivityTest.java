/*
 * Tests the signed-in home screen under Robolectric and also supplies helpers that the other test
 * classes share. user signs a phone number in and writes its users record. startMain opens the
 * home for whoever was signed in last and keeps the controller in a static field, which closeMain
 * and tearDown destroy. find and clickMenu locate views by their text across every window, and png
 * writes a small picture file. shownResource and loadedResource tell a resource placeholder apart
 * from a loaded picture. The tests idle the looper for set times so that timers, database writes
 * and listeners run before each assertion.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.melvovio.gh_hookup.util.model.UserModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 8, 11 and the ads: the home screen after sign-in, its menu, back and the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Signs in with the phone and writes the person's users/<uid> record, as sign-up does. */
    static String user(String phone, String name, String photo, String about, long online) {
        String uid = TestSupport.signIn(phone);
        // The record stores the uid itself, an empty fourth field and a TYPING_NONE state. online
        // is written as given, so a test that passes 1 can later see the heartbeat replace it.
        TestSupport.write("users/" + uid, new UserModel(uid, name, photo, "", about, "TYPING_NONE", online));
        return uid;
    }

    /**
     * Shared by startMain and closeMain so that helpers called from other test classes can close
     * the home those classes opened; null when no home is open.
     */
    private static ActivityController<MainActivity> home;

    /** Grants the storage permission and opens the home screen of the signed-in user. */
    static MainActivity startMain() {
        // notificationCounts is static on MainActivity, so counts left by an earlier test are
        // cleared before the new home reads them.
        MainActivity.notificationCounts.clear();
        // deniedStoragePermissionClosesHome builds the home without this grant, and there the home
        // starts a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs create, start and resume; the 500 ms idle lets the home's first reads and
        // listeners deliver.
        TestSupport.idle(500);
        return home.get();
    }

    /** Closes the home screen, as leaving it does. */
    static void closeMain() {
        // The null check makes a second call, or a call from a test that never opened a home, do
        // nothing.
        if (home != null) home.destroy();
        home = null;
    }

    @After
    public void tearDown() {
        closeMain();
    }

    static void showTab(MainActivity main, int tab) {
        ((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildAt(tab).performClick();
        // Clicking a tab child switches the pager; 300 ms lets the page change and its fragment
        // settle.
        TestSupport.idle(300);
    }

    /** The list of the tab's fragment. */
    static RecyclerView list(MainActivity main, Class<? extends Fragment> tab) {
        // Searches the home's fragments by class rather than by tab position, and fails the test
        // if no fragment of that class is attached.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (tab.isInstance(fragment)) return fragment.getView().findViewById(R.id.list);
        throw new AssertionError(tab + " not shown");
    }

    /** The shown view (in any window) that is a TextView with this text, or null. */
    static View find(String text) {
        // Walks the root view of every window the window manager holds, so dialogs and popup menus
        // are searched as well as the activity.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = find(root, text);
            if (view != null) return view;
        }
        return null;
    }

    static View find(View view, String text) {
        // A match needs the exact text and a view that is shown, so hidden copies are skipped.
        // Children are then searched depth first, and the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the item with this title of the popup menu on screen. */
    static void clickMenu(String title) {
        TestSupport.idle(100);
        View item = find(title);
        while (!(item.getParent() instanceof AbsListView)) item = (View) item.getParent();
        AbsListView list = (AbsListView) item.getParent();
        // performItemClick fires the list's item listener as a tap on that row would; the id
        // argument is passed as 0.
        list.performItemClick(item, list.getPositionForView(item), 0);
        TestSupport.idle(100);
    }

    static File png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an 8 by 8 ARGB bitmap as PNG at quality 100. The name only sets the file's
            // extension; the content is always a PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The drawable resource an image shows, or -1 for a loaded picture. */
    static int shownResource(ImageView image) {
        // Robolectric's drawable shadow records the resource id a drawable was created from, and
        // reports -1 when it was not created from a resource.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Like shownResource, after giving a picture some seconds to load. */
    static int loadedResource(ImageView image) {
        // Polls at most 100 times with 100 ms idles, up to 10 s in all, and stops as soon as the
        // image holds a drawable that was not created from a resource.
        for (int i = 0; i < 100 && shownResource(image) != -1; i++) TestSupport.idle(100);
        return shownResource(image);
    }

    @Test
    public void homeShowsProfileStaysOnlineAndHasThreeTabs() throws IOException {
        String uid = user("+15550101", "Ann", png("ann.png").getPath(), "Hello there", 1);
        MainActivity main = startMain();

        assertEquals("Ann", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Hello there", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().topics().contains(uid));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("app_open")));
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildCount());

        // The heartbeat: users/<uid>/online gets the time every 10 s.
        TestSupport.idle(9000);
        // At 9 s the first heartbeat has not fired yet, so the 1 written by user() is still
        // stored.
        assertEquals(1L, TestSupport.read("users/" + uid + "/online"));
        TestSupport.idle(1000);
        // By 10 s the heartbeat has written the clock time, which is checked to be within 20 s of
        // now.
        long first = (Long) TestSupport.read("users/" + uid + "/online");
        assertTrue(System.currentTimeMillis() - first < 20000);
        TestSupport.idle(10000);
        // Ten seconds later a second beat has written a later time.
        assertTrue((Long) TestSupport.read("users/" + uid + "/online") > first);
        assertNotEquals(R.drawable.no_picture, loadedResource(main.findViewById(R.id.toolbar_image)));
    }

    @Test
    public void heartbeatStopsWhenHomeIsDestroyedDuringAnUpdate() {
        String uid = user("+15550101", "Ann", "", "", 1);
        startMain();
        // Home closes when the first update has landed, before the update reports back.
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("users/" + uid + "/online")
                .addValueEventListener(new me.melvovio.gh_hookup.listener.SimpleValueListener() {
                    @Override public void onSnapshot(com.google.firebase.database.DataSnapshot snapshot) {
                        // The listener first sees the 1 written by user(). The first different
                        // value is the first heartbeat, and at that moment the home is closed.
                        if (!Long.valueOf(1).equals(snapshot.getValue())) closeMain();
                    }
                });
        TestSupport.idle(11000);
        Object last = TestSupport.read("users/" + uid + "/online");
        // The first beat has landed within 11 s, so the stored value has moved away from 1.
        assertNotEquals(1L, last);
        TestSupport.idle(11000);
        // Another 11 s passes after the home is gone, and the stored time must not change.
        assertEquals(last, TestSupport.read("users/" + uid + "/online"));
    }

    @Test
    public void homeDestroyedAfterTheNextScreenResumedLeavesThatScreenCurrent() {
        user("+15550101", "Ann", "", "", 1);
        startMain();
        // Home is paused and SettingsActivity resumed before home is destroyed; destroying home
        // afterwards must leave SettingsActivity as the current, visible activity.
        home.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        closeMain();
        SoulApp app = (SoulApp) RuntimeEnvironment.getApplication();
        assertEquals(settings, app.getCurrentActivity());
        assertTrue(app.isActivityVisible());
    }

    @Test
    public void signedOutHomeGoesToSignInWithoutANullTopic() {
        // There is no user() call, so no one is signed in by this test. The home hands off to
        // SignInActivity and must not subscribe to a null topic.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(com.google.firebase.messaging.FirebaseMessaging.getInstance().topics().contains(null));
    }

    @Test
    public void secondHomeScreenHasItsOwnTabs() {
        user("+15550101", "Ann", "", "", 1);
        MainActivity first = startMain();
        // A second home is built while the first is alive. None of its fragments may be shared
        // with the first, and it still finds its own chat list.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle(500);
        for (Fragment tab : second.get().getSupportFragmentManager().getFragments())
            assertFalse(first.getSupportFragmentManager().getFragments().contains(tab));
        assertNotNull(list(second.get(), me.melvovio.gh_hookup.ui.chat.ChatModelListFragment.class));
        second.destroy();
    }

    @Test
    public void deniedStoragePermissionClosesHome() throws ClassNotFoundException {
        user("+15550101", "Ann", "", "", 1);
        // Built without startMain, so storage is not granted and the home's next started activity
        // is the permission request screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle(300);
        Intent request = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity dexter = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(request.getComponent().getClassName()), request).setup().get();
        TestSupport.idle(300);
        // The screen's last permission request is answered with a denial, which must make the home
        // finish.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle(300);
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensPagesSettingsAndStoryPrivacy() {
        user("+15550101", "Ann", "", "", 1);
        MainActivity main = startMain();
        View options = main.findViewById(R.id.btn_options);

        options.performClick();
        clickMenu("Privacy policy");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(main.getString(R.string.url_privacy)), intent.getData());
        options.performClick();
        clickMenu("Terms of service");
        assertEquals(Uri.parse(main.getString(R.string.url_terms)), shadowOf(main).getNextStartedActivity().getData());
        options.performClick();
        clickMenu("Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Story privacy is not offered on the first tab. After switching to tab 1 it appears and
        // opens CustomPrivacySettingsActivity with the status filter and list keys.
        assertNull(find("Story privacy"));

        showTab(main, 1);
        options.performClick();
        clickMenu("Story privacy");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomPrivacySettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("show_status_filter", intent.getStringExtra("DATA_TYPE_KEY_FILTER"));
        assertEquals("show_status_list", intent.getStringExtra("DATA_TYPE_KEY_LIST"));
    }

    @Test
    public void bannerShownAndBackGoesToFirstTabThenLeavesAfterInterstitial() {
        user("+15550101", "Ann", "", "", 1);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        ViewPager pager = main.findViewById(R.id.view_pager);
        showTab(main, 2);
        assertEquals(2, pager.getCurrentItem());

        // The first back press on tab 2 returns to tab 0 and keeps the home open.
        main.onBackPressed();
        TestSupport.idle(300);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());

        // On tab 0, back does not finish at once but shows a dialog; only dismissing that dialog
        // finishes the home.
        main.onBackPressed();
        TestSupport.idle(300);
        assertFalse(main.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.idle(300);
        assertTrue(main.isFinishing());
    }
}
