/*
 * Drives the settings screen under Robolectric for a signed-in user and checks database paths,
 * preference summaries, toasts and files after each tap. Before each test, the user's record is
 * written to the database and then the activity is built. The helpers follow how the screens hand
 * off to each other. A tap starts an activity, the test builds that activity from the recorded
 * intent and acts inside it, then passes its result back to the caller with receiveResult. Opening
 * a screen can change which fragment is current, so current() is read fresh on every use. A shadow
 * web view reports every page load as successful.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fxn.pix.Pix;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.firebase.database.DatabaseReference;
import com.karumi.dexter.DexterActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.Settings;
import me.melvovio.gh_hookup.util.model.UserModel;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs of issue 14: Settings → photo, account fields, privacy, block list, storage, help. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.PageWebView.class)
public class SettingsTest {

    /** Robolectric's web view (it fetches nothing), with every page load finishing as a successful one would. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // Fires the client's success callbacks before the load is recorded, so anything
            // waiting for the page to finish reacts within the same call.
            performSuccessfulPageLoadClientCallbacks();
            // Still records the URL, which helpLinksContactPageAndVersion reads back through
            // getLastLoadedUrl.
            super.loadUrl(url);
        }
    }

    /**
     * The application context serves database references, strings and files. settings is the
     * activity under test, rebuilt before every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String uid;
    private SettingsActivity settings;

    @Before
    public void open() {
        // Sign-in happens before the activity is built, so the screen opens for this uid. The
        // phone is stored on the record because the account screen shows it as a summary.
        uid = TestSupport.signIn("+15550300");
        UserModel user = new UserModel(uid, "Ada", "", "", "", "TYPING_NONE", 1L);
        user.setPhone("+15550300");
        db("users/" + uid).setValue(user);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Gives the header and the preference summaries time to load the record written above.
        TestSupport.idle(500);
    }

    /**
     * Every database write and reference in these tests goes through Client for this context.
     */
    private DatabaseReference db(String path) {
        return Client.getDatabaseReference(app, path);
    }

    /**
     * Looks up whichever fragment now fills R.id.settings. After openScreen this can be a
     * sub-screen, so callers never cache it.
     */
    private PreferenceFragmentCompat current() {
        Fragment f = settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        return (PreferenceFragmentCompat) f;
    }

    /** Taps the header photo and picks an entry of the chooser (0 gallery, 1 camera, 2 history, 3 remove). */
    private void choosePhoto(int item) {
        settings.findViewById(R.id.button_change_image).performClick();
        // The chooser is the latest dialog. performItemClick passes both the child view and its
        // position, so the dialog's listener sees the index given by the caller.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        TestSupport.idle(300);
    }

    private File image(String name) throws Exception {
        // Writes a real 40×30 PNG so the picker and the cropper get a decodable file. Calling
        // again with the same name overwrites the file.
        File photo = new File(settings.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Crops the picture the screen hands to the cropper and gives the result back; returns the new photo URL. */
    private String cropAndUpload() {
        // Takes the cropper intent the screen started after receiving an image. Each call
        // therefore needs exactly one pending crop start.
        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        TestSupport.idle(500);
        // Walks the cropper's content view down to its button row, taken as the second child of
        // the first layout. The last button in that row is OK, so this depends on the cropper's
        // layout order.
        LinearLayout bar = (LinearLayout) ((LinearLayout) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // OK
        // Passing the cropper's result back triggers the upload. The read below then picks up the
        // new photo URL.
        shadowOf(settings).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        TestSupport.idle(1000);
        return (String) TestSupport.read("users/" + uid + "/photo");
    }

    @Test
    public void photoFromGalleryOrHistoryOrRemoved() throws Exception {
        choosePhoto(0);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        // The gallery entry starts a GET_CONTENT pick, which is answered with a file URI.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("a.png"))));
        String first = cropAndUpload();
        // The URL's path contains /users/<uid>/, so the upload landed in this user's folder. The
        // URL itself is the failure message.
        assertTrue(first, Uri.parse(first).getPath().contains("/users/" + uid + "/"));

        choosePhoto(1);
        Intent camera = shadowOf(settings).getNextStartedActivity();
        // The camera entry goes through Pix, which in turn starts a capture intent carrying an
        // output URI.
        Pix pix = Robolectric.buildActivity(Pix.class, camera).setup().get();
        Intent capture = shadowOf(pix).getNextStartedActivity();
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the camera app writes the photo there
        // Plays the camera app by placing a PNG under files/Pix, named after the last segment of
        // the output URI.
        image("c.png").renameTo(new File(settings.getFilesDir(), "Pix/" + shot.getLastPathSegment()));
        shadowOf(pix).receiveResult(capture, Activity.RESULT_OK, null);
        // Pix's result goes back to settings, which then starts the cropper consumed by
        // cropAndUpload.
        shadowOf(settings).receiveResult(camera, shadowOf(pix).getResultCode(), shadowOf(pix).getResultIntent());
        String second = cropAndUpload();
        // Two uploads give two different URLs, so the history now holds two photos.
        assertNotEquals(first, second);

        choosePhoto(2);
        // Tapping a history cell makes that photo current and closes the dialog. The test does not
        // fix which photo sits at index 1, so either one is accepted.
        grid().getChildAt(1).performClick();
        TestSupport.idle(300);
        String reused = (String) TestSupport.read("users/" + uid + "/photo");
        assertTrue(reused.equals(first) || reused.equals(second));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // old is the photo not in use, which the next long press is expected to delete.
        String old = reused.equals(first) ? second : first;

        choosePhoto(2);
        RecyclerView grid = grid();
        // The first cell must hold old, since its file disappears and one item remains.
        grid.getChildAt(0).performLongClick();
        TestSupport.idle(300);
        assertFalse(new File(Uri.parse(old).getPath()).exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        // Only the active photo is left now. Deleting it is refused with a toast and its file
        // stays.
        grid.getChildAt(0).performLongClick();
        TestSupport.idle(300);
        assertEquals(app.getString(R.string.error_cant_delete_active_dp), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Uri.parse(reused).getPath()).exists());

        choosePhoto(3);
        // Removing sets the stored photo to an empty string rather than deleting the field.
        assertEquals("", TestSupport.read("users/" + uid + "/photo"));

        // a stored photo whose URL lookup fails (already gone) still leaves the grid
        choosePhoto(2);
        grid = grid();
        // The file is deleted after the grid was built, so the entry still shows while its storage
        // file is missing.
        assertTrue(new File(Uri.parse(reused).getPath()).delete());
        grid.getChildAt(0).performLongClick();
        TestSupport.idle(300);
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void photoHistoryOutlivesAPhotoGoneFromStorage() throws Exception {
        // Seeds two photos directly in files/storage/users/<uid>, the folder the history dialog is
        // expected to list, with no upload.
        File dir = new File(app.getFilesDir(), "storage/users/" + uid);
        FileUtils.copyFile(image("a.png"), new File(dir, "a.png"));
        FileUtils.copyFile(image("b.png"), new File(dir, "b.png"));
        choosePhoto(2);
        RecyclerView grid = grid();
        new File(dir, "b.png").delete(); // deleted elsewhere meanwhile
        // The long press deletes a.png, which the assertion below expects to be in cell 0.
        grid.getChildAt(0).performLongClick();
        TestSupport.idle(300);
        // Laying out again rebinds the remaining cell, whose b.png is gone. It must fall back to
        // the no_picture drawable.
        grid.layout(0, 0, 1000, 1000);
        TestSupport.idle(300);
        assertFalse(new File(dir, "a.png").exists());
        assertEquals(R.drawable.no_picture, MainActivityTest.shownResource(grid.getChildAt(0).findViewById(R.id.item_image)));
    }

    /** The grid of past photos in the history dialog, laid out. */
    private RecyclerView grid() {
        // Idles so the dialog's items arrive before the grid is looked up. It then measures and
        // lays out at 1000×1000, because a RecyclerView creates no child views before layout. The
        // last idle lets images bind.
        TestSupport.idle(500);
        RecyclerView grid = ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        TestSupport.idle(500);
        return grid;
    }

    /** Opens a screen of the settings header (e.g. "pref_account"). */
    private void openScreen(String key) {
        // The idle lets the new screen settle before current() is used again.
        current().findPreference(key).performClick();
        TestSupport.idle(500);
    }

    /** Types a value into an account field's dialog and confirms it; returns the field's edit box. */
    private EditText edit(String key, String value) {
        // Opens the field's dialog, replaces the text in android.R.id.edit and confirms. The box
        // is returned so its input type can be checked after the dialog closes.
        current().findPreference(key).performClick();
        TestSupport.idle(300);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText box = dialog.findViewById(android.R.id.edit);
        box.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(300);
        return box;
    }

    @Test
    public void editNameEmailAndAbout() {
        openScreen("pref_account");
        assertEquals("+15550300", current().findPreference("pref_account_phone").getSummary());
        // Surrounding spaces check the trimming. The stored name is compared without them below.
        EditText name = edit("pref_account_name", " Grace Hopper ");
        // A bitwise test, because CAP_WORDS may be combined with other flags in the input type.
        assertTrue((name.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0);
        edit("pref_account_email", "grace@example.com");
        edit("pref_account_about", "Writing compilers");
        Map<?, ?> user = (Map<?, ?>) TestSupport.read("users/" + uid);
        assertEquals("Grace Hopper", user.get("name"));
        assertEquals("grace@example.com", user.get("email"));
        assertEquals("Writing compilers", user.get("about"));
        // The header name follows the edit without the screen being reopened.
        assertEquals("Grace Hopper", settings.<TextView>findViewById(R.id.text_user_name).getText().toString());
    }

    @Test
    public void fieldChecksRefuseBadNamesAndEmailsAndCutTheAbout() {
        openScreen("pref_account");
        // Tries a blank name, one starting with a digit and one with punctuation. None of them
        // reaches the record, which still holds the original name below.
        for (String bad : new String[]{"   ", "4ever", "Ada!"}) edit("pref_account_name", bad);
        edit("pref_account_email", "ada.example.com");
        assertEquals(app.getString(R.string.error_email_invalid), ShadowToast.getTextOfLatestToast());
        // After the invalid address shows its error toast, a blank one is tried. The stored email
        // is still empty afterwards.
        edit("pref_account_email", " ");
        Map<?, ?> user = (Map<?, ?>) TestSupport.read("users/" + uid);
        assertEquals("Ada", user.get("name"));
        assertEquals("", user.get("email"));
        assertEquals("Ada", current().findPreference("pref_account_name").getSummary());

        // 200 characters are entered, and the stored value must be exactly the first 150.
        String about = new String(new char[200]).replace('\0', 'x');
        edit("pref_account_about", about);
        assertEquals(about.substring(0, 150), TestSupport.read("users/" + uid + "/about"));
        // An about made only of spaces is stored as an empty string.
        edit("pref_account_about", "  ");
        assertEquals("", TestSupport.read("users/" + uid + "/about"));
    }

    private void addUsers() {
        // Two more users for the pickers to list. The assertions compare them by their ids g and
        // l.
        db("users/g").setValue(new UserModel("g", "Grace", "", "", "", "TYPING_NONE", 1L));
        db("users/l").setValue(new UserModel("l", "Linus", "", "", "", "TYPING_NONE", 1L));
        TestSupport.idle(100);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing
        // summary fails as a plain mismatch.
        return String.valueOf(current().findPreference(key).getSummary());
    }

    /** Taps a row of the privacy screen and opens the custom privacy screen it starts. */
    private CustomPrivacySettingsActivity openPrivacy(String key) {
        // The row only starts the custom screen. The test builds that activity from the recorded
        // intent and idles so its stored choice loads.
        current().findPreference(key).performClick();
        CustomPrivacySettingsActivity custom = Robolectric.buildActivity(CustomPrivacySettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TestSupport.idle(300);
        return custom;
    }

    /** Runs the user picker that a screen started: toggles the named users, taps done and hands the result back. */
    private void pickUsers(Activity caller, String... names) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Built from the intent the caller started, so whatever the caller put in it reaches the
        // picker.
        UserSelectorActivity picker = Robolectric.buildActivity(UserSelectorActivity.class, intent).setup().get();
        TestSupport.idle(300);
        RecyclerView list = picker.findViewById(R.id.list_users);
        // Lays out tall enough that every user row exists as a child. Rows are then matched by
        // their shown name, not their position.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.text_user_name);
            // A click toggles a row, so clicking a preselected name unticks it, which the
            // block-list test relies on.
            if (Arrays.asList(names).contains(name.getText().toString())) list.getChildAt(i).performClick();
        }
        picker.findViewById(R.id.fab_done).performClick();
        // Delivers the picker's result code and data to the caller the way Android would.
        shadowOf(caller).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.idle(300);
    }

    private Object setting(String key) {
        return TestSupport.read("user_settings/" + uid + "/" + key);
    }

    @Test
    public void sevenPrivacySettingsAreSavedAndSummarised() {
        addUsers();
        openScreen("pref_privacy");
        // rows and the custom_privacy_key_filter array are paired by index: row i must save under
        // keys[i], so the two orders must match.
        String[] rows = {"profile_photo", "online_status", "email", "phone", "about", "read_receipt", "story"};
        String[] keys = app.getResources().getStringArray(R.array.custom_privacy_key_filter);
        for (int i = 0; i < rows.length; i++) {
            CustomPrivacySettingsActivity custom = openPrivacy("pref_privacy_" + rows[i]);
            // Chooses none and saves it. For each row the test then checks that the screen
            // finishes, the stored value and the summary.
            custom.findViewById(R.id.checkbox_none).performClick();
            custom.findViewById(R.id.fab_done).performClick();
            TestSupport.idle(300);
            assertTrue(custom.isFinishing());
            assertEquals("NONE", setting(keys[i]));
            assertEquals(app.getString(R.string.txt_none), summary("pref_privacy_" + rows[i]));
        }
        CustomPrivacySettingsActivity custom = openPrivacy("pref_privacy_profile_photo");
        // Everyone-except starts the user picker. Picking one user stores filter EXCEPT plus a
        // list holding that user's id, summarised as a count.
        custom.findViewById(R.id.checkbox_everyone_except).performClick();
        pickUsers(custom, "Grace");
        custom.findViewById(R.id.fab_done).performClick();
        TestSupport.idle(300);
        assertEquals("EXCEPT", setting("show_image_filter"));
        assertEquals(List.of("g"), setting("show_image_list"));
        assertEquals("1 excluded", summary("pref_privacy_profile_photo"));
    }

    @Test
    public void privacyWithoutListKeyIsShownAndSaved() {
        // Started directly with only a filter key and no list key. Choosing none must still save
        // and finish.
        CustomPrivacySettingsActivity custom = Robolectric.buildActivity(CustomPrivacySettingsActivity.class,
                new Intent().putExtra("DATA_TYPE_KEY_FILTER", "show_about_filter")).setup().get();
        TestSupport.idle(300);
        custom.findViewById(R.id.checkbox_none).performClick();
        custom.findViewById(R.id.fab_done).performClick();
        TestSupport.idle(300);
        assertTrue(custom.isFinishing());
        assertEquals("NONE", setting("show_about_filter"));
    }

    @Test
    public void privacyListIsPreselectedKeptOnCancelAndRemovedWithoutList() {
        addUsers();
        // Seeds an EXCEPT list before the screen opens, so the summary and the checked radio
        // button come from stored data.
        db("user_settings/" + uid + "/show_online_filter").setValue("EXCEPT");
        db("user_settings/" + uid + "/show_online_list").setValue(List.of("g"));
        openScreen("pref_privacy");
        assertEquals("1 excluded", summary("pref_privacy_online_status"));

        CustomPrivacySettingsActivity custom = openPrivacy("pref_privacy_online_status");
        MaterialRadioButton except = custom.findViewById(R.id.checkbox_everyone_except);
        assertTrue(except.isChecked());
        custom.findViewById(R.id.checkbox_only_share).performClick();
        // Pops the picker intent and answers it with RESULT_CANCELED and no data. The earlier
        // choice must stay checked.
        shadowOf(custom).receiveResult(shadowOf(custom).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(except.isChecked());

        custom.findViewById(R.id.checkbox_only_share).performClick();
        // peek leaves the intent queued for pickUsers. Its title extra is the only-share text.
        assertEquals(app.getString(R.string.txt_only_share_with), shadowOf(custom).peekNextStartedActivity().getStringExtra("SOUL_DATA_TYPE_TITLE"));
        pickUsers(custom, "Linus"); // Grace comes preselected
        custom.findViewById(R.id.fab_done).performClick();
        TestSupport.idle(300);
        assertEquals("ONLY", setting("show_online_filter"));
        // The preselected user plus the newly ticked one make two ids.
        assertEquals(2, ((List<?>) setting("show_online_list")).size());
        assertEquals("2 selected", summary("pref_privacy_online_status"));

        custom = openPrivacy("pref_privacy_online_status");
        // Contacts needs no list, so saving it removes show_online_list entirely: the read gives
        // null, not an empty list.
        custom.findViewById(R.id.checkbox_my_contacts).performClick();
        custom.findViewById(R.id.fab_done).performClick();
        TestSupport.idle(300);
        assertEquals("CONTACTS", setting("show_online_filter"));
        assertNull(setting("show_online_list"));
        assertEquals(app.getString(R.string.txt_my_contacts), summary("pref_privacy_online_status"));
    }

    @Test
    public void blockListIsPickedReplacedAndCleared() {
        addUsers();
        // An unknown id x is already blocked, giving a count of one before any pick.
        db("blocked_users/" + uid + "/x").setValue(true);
        openScreen("pref_privacy");
        assertEquals("1 blocked contact", summary("pref_privacy_blocked"));
        current().findPreference("pref_privacy_blocked").performClick();
        pickUsers(settings, "Grace", "Linus");
        // The pick replaces the whole map: x disappears and only g and l remain, each set to true.
        assertEquals(Map.of("g", true, "l", true), TestSupport.read("blocked_users/" + uid));
        assertEquals("2 blocked contacts", summary("pref_privacy_blocked"));

        current().findPreference("pref_privacy_blocked").performClick();
        pickUsers(settings, "Grace", "Linus"); // both preselected: unticked
        // With everyone unticked the node is removed, so the read is null while the summary shows
        // zero.
        assertNull(TestSupport.read("blocked_users/" + uid));
        assertEquals("0 blocked contacts", summary("pref_privacy_blocked"));
    }

    /** Taps a storage row; the app asks for the storage permission through Dexter, which the person grants. */
    private void tapStorage(String key) {
        // Granted in advance, so the Dexter activity built from the started intent finds the
        // permission already granted.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        current().findPreference(key).performClick();
        Robolectric.buildActivity(DexterActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        TestSupport.idle(500);
    }

    @Test
    public void clearCache() throws Exception {
        // Two 3000-byte files make 6000 bytes, and 6000 / 1024 ≈ 5.86. The expected "5 KB"
        // therefore counts both files and drops the fraction.
        File cached = new File(FileUtil.getCacheDir(app), "c.bin");
        FileUtils.writeByteArrayToFile(new File(app.getCacheDir(), "a.bin"), new byte[3000]);
        FileUtils.writeByteArrayToFile(cached, new byte[3000]);
        openScreen("pref_storage");
        assertEquals("5 KB", summary("pref_storage_clear_cache"));
        tapStorage("pref_storage_clear_cache");
        TestSupport.idle(1000);
        assertFalse(cached.exists());
        assertFalse(new File(app.getCacheDir(), "a.bin").exists());
        // Once the cache is cleared, the summary returns to the fixed clear-cache text instead of
        // a size.
        assertEquals(app.getString(R.string.txt_summary_clear_cache), summary("pref_storage_clear_cache"));
    }

    @Test
    public void downloadLocationChangedAndFilesMoved() throws Exception {
        // An image placed where FileUtil stores downloads, used to check that changing the
        // location moves it.
        File old = FileUtil.getImageFileLocation(app, "http://x/p.jpg", "p.jpg");
        FileUtils.writeByteArrayToFile(old, new byte[100]);
        // A folder named sd next to the current download directory, so the chooser lists it.
        File sd = new File(FileUtil.getDownloadDirectory(app).getParentFile(), "sd");
        sd.mkdirs();
        openScreen("pref_storage");
        tapStorage("pref_storage_location");
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The folder list sits somewhere inside the dialog, so it is found by walking the decor
        // view.
        ListView folders = listIn(chooser.getWindow().getDecorView());
        for (int i = 0; i < folders.getCount(); i++) {
            // Clicks by adapter position. A null view is enough for the list's item-click
            // listener.
            if ("sd".equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
        }
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(300);
        // Confirming the folder opens a second dialog about moving existing files. Accepting it
        // moves them.
        androidx.appcompat.app.AlertDialog move = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(1000);
        // The setting stores the chosen folder. The download directory becomes its Soul subfolder,
        // and images end up in Soul/Images.
        assertEquals(sd.getAbsolutePath(), new Settings(app).getString("download_location", null));
        assertEquals(new File(sd, "Soul"), FileUtil.getDownloadDirectory(app));
        assertEquals(sd.getAbsolutePath(), summary("pref_storage_location"));
        assertTrue(new File(sd, "Soul/Images/" + old.getName()).exists());
        assertFalse(old.exists());
    }

    @Test
    public void helpLinksContactPageAndVersion() {
        assertEquals("4.8.2.1", summary("pref_version"));
        // The terms and privacy links open as ACTION_VIEW intents carrying URLs from string
        // resources.
        current().findPreference("pref_terms").performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(app.getString(R.string.url_terms), terms.getDataString());
        current().findPreference("pref_privacy_policy").performClick();
        assertEquals(app.getString(R.string.url_privacy), shadowOf(settings).getNextStartedActivity().getDataString());

        current().findPreference("pref_contact").performClick();
        TestSupport.idle(300);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // progress gone
        // The contact page is a WebView, the first child of the dialog's custom container. The
        // shadow's loadUrl recorded its URL.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(app.getString(R.string.url_contact), shadowOf(page).getLastLoadedUrl());
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null if there is none. The
        // instanceof test in the loop condition stops it at leaf views.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
