/*
 * Drives the profile screen, the quick profile card and the full-screen photo viewer against data
 * written through TestSupport. twoUsers seeds Bob with a photo, email, phone, about text and an
 * online timestamp, and also creates Ann. Each test then opens a screen with open, which idles
 * half a second so loads can settle before anything is asserted. row and value look up info rows
 * by their visible title. image builds file messages whose completed flag decides whether they
 * appear in the shared-media strip.
 */
package me.melvovio.gh_hookup;

import static me.melvovio.gh_hookup.MainActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.Collections;

import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 40-43: a user's profile, the quick profile card, blocking, and a photo full-screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Uids returned by MainActivityTest.user and Bob's photo file path, set by twoUsers and read
     * by every test.
     */
    private String ann, bob, photo;

    /** Bob (with photo, email, phone and about) and Ann, signed in. */
    private void twoUsers(long bobOnlineAgo) throws IOException {
        // The same path is later expected, unprefixed, as the viewer's URL extra when Bob's photo
        // is tapped.
        photo = MainActivityTest.png("bob.png").getPath();
        bob = user("+15550302", "Bob", photo, "About Bob", 1);
        TestSupport.write("users/" + bob + "/email", "bob@example.org");
        TestSupport.write("users/" + bob + "/phone", "+15550302");
        // Ann is created last, and the tests treat her as the viewing side, for example
        // blocked_users/ann/bob.
        ann = user("+15550301", "Ann", "", "", 1);
        // Online is stored as a millisecond timestamp bobOnlineAgo in the past. 0 shows "online",
        // while the 25000 used in the blocking test shows a "last seen" label.
        TestSupport.write("users/" + bob + "/online", System.currentTimeMillis() - bobOnlineAgo);
    }

    /**
     * setClass puts the component on the caller's intent, then the full lifecycle runs. The 500 ms
     * idle lets database reads and image loads finish before the caller asserts.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        TestSupport.idle(500);
        return activity;
    }

    /**
     * The viewed user is always Bob, passed as DATA_USER_ID.
     */
    private ProfileActivity profile() {
        return open(ProfileActivity.class, new Intent().putExtra("DATA_USER_ID", bob));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The info row with this title: email, phone or about. */
    private static View row(Activity profile, String title) {
        // Only laid-out children are searched, so a row not attached to the RecyclerView is
        // reported as not listed.
        RecyclerView rows = profile.findViewById(R.id.list_info);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (title.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txt_title)).getText().toString()))
                return rows.getChildAt(i);
        throw new AssertionError(title + " not listed");
    }

    private static String value(Activity profile, String title) {
        return ((TextView) row(profile, title).findViewById(R.id.txt_description)).getText().toString();
    }

    private static ChatModel image(String from, String to, int completed) {
        // Only the completed flag varies: 1 counts as finished, while 0 keeps a message out of the
        // strip, as m3 shows in the first test.
        FileModel file = new FileModel("SOUL_FILE_TYPE_IMAGE", "file:///x.png", "x.png", 1);
        file.setCompleted(completed);
        return new ChatModel(from, to, file, null);
    }

    @Test
    public void profileShowsFieldsAndStripAndRowsAct() throws IOException {
        twoUsers(0);
        // Bob lists Ann as a contact. The privacy test writes no such entry, and there the
        // CONTACTS filter hides the email.
        TestSupport.write("contacts/" + bob + "/" + ann, true);
        // All three messages sit under Ann's copy of the chat with Bob. m1 is from Ann, and m2 and
        // m3 are from Bob. m3 is unfinished, so the strip counts 2: finished media from both
        // directions counts.
        TestSupport.write("messages/" + ann + "/" + bob + "/m1", image(ann, bob, 1));
        TestSupport.write("messages/" + ann + "/" + bob + "/m2", image(bob, ann, 1));
        TestSupport.write("messages/" + ann + "/" + bob + "/m3", image(bob, ann, 0));
        ProfileActivity profile = profile();

        assertEquals("Bob", text(profile, R.id.txt_name));
        assertEquals("online", text(profile, R.id.txt_online));
        assertEquals("bob@example.org", value(profile, "Email"));
        assertEquals("+15550302", value(profile, "Phone"));
        assertEquals("About Bob", value(profile, "About"));
        // The privacy test contrasts with this: there the same view shows R.drawable.no_picture.
        assertEquals(-1, MainActivityTest.loadedResource(profile.findViewById(R.id.image_user)));

        // Each row acts by its kind. Email and phone start an activity whose data URI carries the
        // value behind a mailto: or tel: scheme, while About copies its text to the clipboard.
        row(profile, "Email").performClick();
        assertEquals("mailto:bob@example.org", shadowOf(profile).getNextStartedActivity().getDataString());
        row(profile, "Phone").performClick();
        assertEquals("tel:+15550302", shadowOf(profile).getNextStartedActivity().getDataString());
        row(profile, "About").performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("About Bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Tapping the photo opens the viewer with Bob's raw file path as the URL and his name as
        // the title.
        profile.findViewById(R.id.image_user).performClick();
        Intent viewer = shadowOf(profile).getNextStartedActivity();
        assertEquals(SingleImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo, viewer.getStringExtra("SOUL_DATA_TYPE_URL"));
        assertEquals("Bob", viewer.getStringExtra("SOUL_DATA_TYPE_TITLE"));

        // The strip's wrapper is shown only when there is media; with the photo hidden by privacy
        // it is GONE.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_wrap_media).getVisibility());
        assertEquals("2", text(profile, R.id.txt_media_count));
        RecyclerView strip = profile.findViewById(R.id.list_media);
        assertEquals(2, strip.getAdapter().getItemCount());
        // Tapping a strip cell opens Bob's organized media list rather than that single item.
        strip.getChildAt(1).performClick();
        Intent shared = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaOrganizedListActivity.class.getName(), shared.getComponent().getClassName());
        assertEquals(bob, shared.getStringExtra("DATA_USER_ID"));
    }

    @Test
    public void stripCellReusedForAudioKeepsTheAudioIcon() throws IOException {
        twoUsers(0);
        ChatModel picture = image(bob, ann, 1);
        // Giving the picture a thumbnail makes its bind start a real image load into the cell.
        picture.getFileModel().setThumbnail(photo);
        TestSupport.write("messages/" + ann + "/" + bob + "/m1", picture);
        ChatModel audio = new ChatModel(bob, ann, new FileModel("SOUL_FILE_TYPE_AUDIO", "file:///a.mp3", "a.mp3", 1), null);
        audio.getFileModel().setCompleted(1);
        TestSupport.write("messages/" + ann + "/" + bob + "/m2", audio);
        RecyclerView strip = profile().findViewById(R.id.list_media);
        // One holder is bound twice, the way RecyclerView recycles a cell for another item.
        RecyclerView.ViewHolder cell = strip.findViewHolderForAdapterPosition(0);
        // The test does not fix which message comes first in the adapter, so the picture's
        // position is found from the item type: 0 if the first item's type ends with IMAGE,
        // otherwise 1.
        int pictureAt = ((me.melvovio.gh_hookup.ui.adapter.SharedMediaGridAdapter) strip.getAdapter())
                .getFileModelList().get(0).getType().endsWith("IMAGE") ? 0 : 1;
        com.bumptech.glide.Glide.get(strip.getContext()).clearMemory(); // the picture loads anew, not from memory
        ((RecyclerView.Adapter) strip.getAdapter()).bindViewHolder(cell, pictureAt);
        ((RecyclerView.Adapter) strip.getAdapter()).bindViewHolder(cell, 1 - pictureAt);
        // Although the picture was bound first and its load started fresh, the cell must end up
        // showing the audio drawable from the later bind.
        assertEquals(R.drawable.ic_audio_black_24dp, MainActivityTest.loadedResource(cell.itemView.findViewById(R.id.item_image)));
    }

    @Test
    public void eachFieldFollowsItsOwnPrivacySetting() throws IOException {
        twoUsers(0);
        // Each field has its own filter key under Bob's user_settings. image NONE hides the photo
        // from everyone.
        TestSupport.write("user_settings/" + bob + "/show_image_filter", "NONE");
        // EXCEPT with a list holding Ann hides Bob's online state from her, so she sees "offline"
        // despite the fresh timestamp.
        TestSupport.write("user_settings/" + bob + "/show_online_filter", "EXCEPT");
        TestSupport.write("user_settings/" + bob + "/show_online_list", Collections.singletonList(ann));
        // CONTACTS hides the email here because this test writes no contact entry linking Bob and
        // Ann.
        TestSupport.write("user_settings/" + bob + "/show_email_filter", "CONTACTS");
        // ONLY with Ann in the list lets her, and her alone, see the phone.
        TestSupport.write("user_settings/" + bob + "/show_number_filter", "ONLY");
        TestSupport.write("user_settings/" + bob + "/show_number_list", Collections.singletonList(ann));
        TestSupport.write("user_settings/" + bob + "/show_about_filter", "NONE");
        ProfileActivity profile = profile();

        assertEquals("offline", text(profile, R.id.txt_online));
        assertEquals("Not available", value(profile, "Email"));
        assertEquals("+15550302", value(profile, "Phone"));
        assertEquals("Not available", value(profile, "About"));
        assertEquals(R.drawable.no_picture, MainActivityTest.shownResource(profile.findViewById(R.id.image_user)));
        // getNextStartedActivity pops the first queued start, so assertNull proves neither the
        // hidden photo tap nor the hidden email tap started anything.
        profile.findViewById(R.id.image_user).performClick();
        row(profile, "Email").performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals(View.GONE, profile.findViewById(R.id.layout_wrap_media).getVisibility());
    }

    @Test
    public void blockUnblockAndReportFromProfile() throws IOException {
        twoUsers(25000);
        ProfileActivity profile = profile();
        assertTrue(text(profile, R.id.txt_online).startsWith("last seen"));
        View block = profile.findViewById(R.id.btn_block);
        assertEquals("Block", text(profile, R.id.btn_block));

        // Blocking asks first. The positive button writes true at blocked_users/ann/bob and flips
        // the label to Unblock.
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertEquals(true, TestSupport.read("blocked_users/" + ann + "/" + bob));
        assertEquals("Unblock", text(profile, R.id.btn_block));
        // While Bob is blocked, the email row does nothing.
        row(profile, "Email").performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());

        // Unblocking needs no dialog and removes the blocked_users entry entirely.
        block.performClick();
        TestSupport.idle(100);
        assertNull(TestSupport.read("blocked_users/" + ann + "/" + bob));
        assertEquals("Block", text(profile, R.id.btn_block));

        // The neutral button also blocks, and it additionally shows a toast that mentions Bob's
        // name.
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle(100);
        assertEquals(true, TestSupport.read("blocked_users/" + ann + "/" + bob));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bob"));
    }

    @Test
    public void quickCardShowsAboutAndOpensChatOrProfile() throws IOException {
        twoUsers(0);
        ProfileDialogActivity card = open(ProfileDialogActivity.class, new Intent().putExtra("DATA_USER_ID", bob));
        assertEquals("Bob", text(card, R.id.txt_name));
        assertEquals("About Bob", text(card, R.id.txt_about));
        // The card enters with a circle-to-dialog morph that targets its container view, and
        // returns with the reverse morph.
        assertTrue(card.getWindow().getSharedElementEnterTransition() instanceof me.melvovio.gh_hookup.ui.views.morph.MorphCircleToDialog);
        assertTrue(card.getWindow().getSharedElementEnterTransition().getTargets().contains(card.findViewById(R.id.container)));
        assertTrue(card.getWindow().getSharedElementReturnTransition() instanceof me.melvovio.gh_hookup.ui.views.morph.MorphDialogToCircle);
        android.widget.ImageView image = card.findViewById(R.id.image_user);
        // Polls up to 50 times at 100 ms, because the card's photo may arrive after open's 500 ms
        // idle.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) TestSupport.idle(100);
        assertEquals(-1, MainActivityTest.loadedResource(image));

        // The message button opens the chat with Bob; the info button opens his full profile.
        card.findViewById(R.id.btn_message).performClick();
        Intent chat = shadowOf(card).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, chat.getStringExtra("DATA_USER_ID"));
        card.findViewById(R.id.btn_info).performClick();
        Intent info = shadowOf(card).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(bob, info.getStringExtra("DATA_USER_ID"));
        card.onBackPressed();
        assertTrue(card.isFinishing());
    }

    @Test
    public void photoFullScreen() throws IOException {
        twoUsers(0);
        SingleImageViewerActivity viewer = open(SingleImageViewerActivity.class, new Intent()
                .putExtra("SOUL_DATA_TYPE_URL", "file://" + photo).putExtra("SOUL_DATA_TYPE_TITLE", "Bob"));
        assertEquals("Bob", ((AppCompatActivity) viewer).getSupportActionBar().getTitle());
        // Waits up to 5 s for the progress bar to leave, which marks the end of the image load.
        for (int i = 0; i < 50 && viewer.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) TestSupport.idle(100);
        assertEquals(View.GONE, viewer.findViewById(R.id.progress_bar).getVisibility());
        com.github.piasy.biv.view.BigImageView big = viewer.findViewById(R.id.image_target);
        assertNotEquals(null, big.getCurrentImageFile());
        // Without a URL extra, the viewer finishes itself straight away.
        assertTrue(open(SingleImageViewerActivity.class, new Intent().putExtra("SOUL_DATA_TYPE_TITLE", "Bob")).isFinishing());
    }
}
