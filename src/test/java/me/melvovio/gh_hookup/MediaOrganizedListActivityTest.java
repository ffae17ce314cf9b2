/*
 * Builds conversations between two users by writing ChatModel records straight into both users'
 * copies under messages/. It then opens MediaOrganizedListActivity for Bob's id while Ann is
 * signed in and checks its five tabs. Messages get the ids m0, m1 and so on in write order, with
 * timestamps set back by a given number of ms; that offset decides their order and their date
 * headers. Helpers switch tabs, read each tab's rows as header text or item, and trigger
 * action-mode entries. The tests then check the started intents, the subtitles, and what remains
 * in the store after delete, forward and reply.
 */
package me.melvovio.gh_hookup;

import static me.melvovio.gh_hookup.MainActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.MapModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 44-45: everything shared with a user, by tab with date headers, and acting on selected items. */
@RunWith(RobolectricTestRunner.class)
public class MediaOrganizedListActivityTest {

    /**
     * One day in milliseconds, used to place messages on earlier dates.
     */
    private static final long DAY = 86400000L;
    private String ann, bob;
    /**
     * Number for the next message id. JUnit builds a new instance for each test, so each test's
     * ids start at m0.
     */
    private int count;

    private void twoUsers() {
        bob = user("+15550302", "Bob", "", "", 1);
        // Ann is signed in second, so she is the current user when the activity opens.
        ann = user("+15550301", "Ann", "", "", 1);
    }

    /** Puts a message into both copies of the conversation, sent the given ms ago. */
    private void share(ChatModel message, long ago) {
        // The same object under the same id goes to both owners' paths, so the two copies start
        // identical and later deletes can be checked side by side.
        String id = "m" + count++;
        message.setId(id);
        message.setTimeStamp(System.currentTimeMillis() - ago);
        TestSupport.write("messages/" + ann + "/" + bob + "/" + id, message);
        TestSupport.write("messages/" + bob + "/" + ann + "/" + id, message);
    }

    private static FileModel file(String type, File file) {
        FileModel model = new FileModel(type, "file://" + file.getPath(), file.getName(), file.length());
        model.setCompleted(1);
        return model;
    }

    private MediaOrganizedListActivity open() {
        // Opens the screen through ProfileActivityTest's helper with Bob as DATA_USER_ID, then
        // idles 500 ms so the tab lists are filled.
        MediaOrganizedListActivity shared = ProfileActivityTest.open(MediaOrganizedListActivity.class,
                new Intent().putExtra("DATA_USER_ID", bob));
        TestSupport.idle(500);
        return shared;
    }

    private static RecyclerView tab(MediaOrganizedListActivity shared, int tab) {
        ((ViewGroup) shared.findViewById(R.id.bottom_tabs)).getChildAt(tab).performClick();
        TestSupport.idle(300);
        ViewPager pager = shared.findViewById(R.id.view_pager);
        assertEquals(tab, pager.getCurrentItem());
        for (Fragment fragment : shared.getSupportFragmentManager().getFragments())
            if (fragment.getClass().getSimpleName().equals(new String[]{"SharedMediaFragment", "SharedDocumentFragment",
                    "SharedLinksFragment", "SharedLocationFragment", "SharedContactsFragment"}[tab]))
                return fragment.getView().findViewById(R.id.list);
        throw new AssertionError("tab " + tab + " not shown");
    }

    /** The rows of a tab: each date header's text, or "item". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Asks for the view holder at each adapter position, so every row must be laid out; a
            // row off screen has no holder and the call fails.
            View header = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_header);
            if (header != null) rows.add(((TextView) header).getText().toString());
            else rows.add("item");
        }
        return rows;
    }

    private static String subtitle(Activity activity) {
        // String.valueOf turns a missing subtitle into the text null rather than throwing.
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tabsByDateAndEachItemOpens() throws IOException {
        twoUsers();
        File png = MainActivityTest.png("p.png"), video = MainActivityTest.png("v.mp4"), doc = MainActivityTest.png("d.pdf");
        // Two images are shared three days back, the second one second later; the video, document,
        // voice note, link, place and contact are all from now.
        share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_IMAGE", png), null), 3 * DAY);
        share(new ChatModel(bob, ann, file("SOUL_FILE_TYPE_IMAGE", png), null), 3 * DAY - 1000);
        share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_VIDEO", video), null), 0);
        share(new ChatModel(bob, ann, file("SOUL_FILE_TYPE_DOCUMENT", doc), null), 0);
        share(new ChatModel(ann, bob, new FileModel("SOUL_FILE_TYPE_VOICE", "file:///r.m4a", "r.m4a", 1), null), 0);
        LinkModel link = new LinkModel();
        link.setUrl("http://localhost/page");
        link.setTitle("Page");
        share(new ChatModel(ann, bob, link, "see http://localhost/page", null), 0);
        share(new ChatModel(bob, ann, new MapModel(51.5f, -0.1f, "Here"), null), 0);
        share(new ChatModel(bob, ann, new ContactModel("1", "Carl", null, Collections.singletonList("carl@example.org"), null), null), 0);
        MediaOrganizedListActivity shared = open();

        RecyclerView media = tab(shared, 0);
        assertEquals("Media", ((AppCompatActivity) shared).getSupportActionBar().getTitle());
        // The two images and the video make 3 items; the voice note is not among them.
        assertEquals("3 items", subtitle(shared));
        // Newest day first: today's header and the video, then the header for three days back and
        // its two images.
        assertEquals(Arrays.asList(date(shared, 0), "item", date(shared, 3 * DAY), "item", "item"), rows(media));
        // Position 3 is an image, which opens in a dialog. Position 1 is the video, whose viewer
        // intent is polled for up to 5 s because it does not arrive at once.
        item(media, 3).performClick();
        TestSupport.idle(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        item(media, 1).performClick();
        Intent player = null;
        for (int i = 0; i < 50 && (player = shadowOf(shared).getNextStartedActivity()) == null; i++) TestSupport.idle(100);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());

        // The document tab's one row sits under a header at position 1; tapping it opens a PDF
        // view intent, and the subtitle uses the singular form.
        item(tab(shared, 1), 1).performClick();
        Intent viewer = null;
        for (int i = 0; i < 50 && (viewer = shadowOf(shared).getNextStartedActivity()) == null; i++) TestSupport.idle(100);
        assertEquals("application/pdf", viewer.getType());
        assertEquals("1 item", subtitle(shared));

        item(tab(shared, 2), 1).performClick();
        assertEquals("http://localhost/page", shadowOf(shared).getNextStartedActivity().getDataString());

        item(tab(shared, 3), 1).performClick();
        // The place opens a geo: URI with its coordinates printed to six decimals.
        assertTrue(shadowOf(shared).getNextStartedActivity().getDataString().startsWith("geo:51.500000,-0.100000"));

        RecyclerView contacts = tab(shared, 4);
        item(contacts, 1).performClick();
        Intent contact = shadowOf(shared).getNextStartedActivity();
        assertEquals(ContactViewerActivity.class.getName(), contact.getComponent().getClassName());
        // The contact intent is opened for real to check that the viewer shows the name. The row's
        // message button then mails the contact's only address.
        assertEquals("Carl", ((TextView) ProfileActivityTest.open(ContactViewerActivity.class, contact).findViewById(R.id.txt_name)).getText().toString());
        item(contacts, 1).findViewById(R.id.btn_message).performClick();
        assertEquals("mailto:carl@example.org", shadowOf(shared).getNextStartedActivity().getDataString());
    }

    /** Clicks an entry of the action mode's bar (reply, forward) or of its overflow menu (delete). */
    private static void action(Activity shared, int id, String title) {
        View button = shared.findViewById(id);
        // Reply and forward have their own buttons on the bar and delete does not. For delete, the
        // last child of the bar's ActionMenuView is clicked to open the overflow, and the entry is
        // picked from the popup by its title.
        if (button == null) {
            androidx.appcompat.widget.ActionMenuView bar = TestSupport.find(shared.findViewById(R.id.action_mode_bar), androidx.appcompat.widget.ActionMenuView.class);
            bar.getChildAt(bar.getChildCount() - 1).performClick();
            MainActivityTest.clickMenu(title);
        } else button.performClick();
        TestSupport.idle(300);
    }


    private Map<?, ?> copy(String owner, String id) {
        // Reads the owner's copy of this message id in the conversation with the other of the two
        // users; null once that copy is deleted.
        return (Map<?, ?>) TestSupport.read("messages/" + owner + "/" + (owner.equals(ann) ? bob : ann) + "/" + id);
    }

    @Test
    @Config(qualifiers = "h1000dp") // every row on screen, with a header per day
    public void deleteSelectedKeepsPeerCopyPastTheHour() throws IOException {
        twoUsers();
        File png = MainActivityTest.png("p.png");
        // m0 is from three days back, m1 from 1 h 1 s ago, m2 is Bob's from 1 s ago, and m3 is
        // Ann's from 58 min 20 s ago.
        share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_IMAGE", png), null), 3 * DAY);
        share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_IMAGE", png), null), 3601000);
        share(new ChatModel(bob, ann, file("SOUL_FILE_TYPE_IMAGE", png), null), 1000);
        share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_IMAGE", png), null), 3500000);
        MediaOrganizedListActivity shared = open();
        RecyclerView media = tab(shared, 0);
        // Last written first: m3, m2, m1, m0, each under its day's header (m3 and m1 fall on
        // yesterday in the hour after midnight).
        List<Integer> items = new ArrayList<>();
        // Collects the first three non-header positions, which hold m3, m2 and m1; m0 is left
        // unselected.
        for (int i = 0; items.size() < 3; i++) if (item(media, i).findViewById(R.id.txt_header) == null) items.add(i);

        // The long press selects m3 and hides the tabs; the plain clicks that follow add m1 and m2
        // to the selection instead of opening them.
        item(media, items.get(0)).performLongClick();
        TestSupport.idle(300);
        assertEquals(View.GONE, shared.findViewById(R.id.bottom_tabs).getVisibility());
        item(media, items.get(2)).performClick();
        item(media, items.get(1)).performClick();
        TestSupport.idle(300);
        action(shared, R.id.action_delete, "Delete");
        TestSupport.idle(300);

        // Ann loses all three selected messages and keeps m0. Bob keeps m1, which Ann sent over an
        // hour ago, and m2, which he sent himself. He loses m3, Ann's own message from under an
        // hour ago.
        for (String id : new String[]{"m1", "m2", "m3"}) assertNull(copy(ann, id));
        assertNotNull(copy(ann, "m0"));
        assertNotNull(copy(bob, "m1"));
        assertNotNull(copy(bob, "m2"));
        assertNull(copy(bob, "m3"));
        // Only the three-day header and m0 remain, and selection has ended.
        assertEquals(Arrays.asList(date(shared, 3 * DAY), "item"), rows(media));
        assertEquals("1 item", subtitle(shared));
        assertEquals(View.VISIBLE, shared.findViewById(R.id.bottom_tabs).getVisibility());
    }

    private static String date(Activity activity, long ago) {
        // Headers are built with the same formatter the screen uses, so the expected text follows
        // whatever day boundaries fall between the offsets.
        return me.melvovio.gh_hookup.util.TextUtil.getFormattedDate(activity, System.currentTimeMillis() - ago);
    }

    @Test
    public void forwardAndReplyToSharedItem() {
        twoUsers();
        String carl = user("+15550303", "Carl", "", "", 1);
        // user() for Carl signed Carl in, so Ann is signed in again to be the one who forwards and
        // replies.
        TestSupport.signIn("+15550301");
        LinkModel link = new LinkModel();
        link.setUrl("http://localhost/page");
        share(new ChatModel(ann, bob, link, "http://localhost/page", null), 0);
        share(new ChatModel(bob, ann, new MapModel(51.5f, -0.1f, "Here"), null), 0);
        MediaOrganizedListActivity shared = open();

        item(tab(shared, 2), 1).performLongClick();
        TestSupport.idle(300);
        action(shared, R.id.action_forward, "Forward");
        // Forwarding asks for users through UserSelectorActivity for result. The test opens that
        // screen with the same intent, picks Carl, presses done and feeds its result back to the
        // shared screen.
        Intent pick = shadowOf(shared).getNextStartedActivityForResult().intent;
        Activity selector = ProfileActivityTest.open(UserSelectorActivity.class, pick);
        RecyclerView users = selector.findViewById(R.id.list_users);
        for (int i = 0; i < users.getChildCount(); i++)
            if (MainActivityTest.find(users.getChildAt(i), "Carl") != null) users.getChildAt(i).performClick();
        selector.findViewById(R.id.fab_done).performClick();
        shadowOf(shared).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        TestSupport.idle(300);
        // Carl's copy of his conversation with Ann holds the forwarded message, whose link keeps
        // the shared URL.
        Map<?, ?> forwarded = (Map<?, ?>) ((Map<?, ?>) TestSupport.read("messages/" + carl + "/" + ann)).values().iterator().next();
        assertEquals("http://localhost/page", ((Map<?, ?>) forwarded.get("linkModel")).get("url"));

        item(tab(shared, 3), 1).performLongClick();
        TestSupport.idle(300);
        // Replying to Bob's place opens the quote bar with his name and the Location label.
        action(shared, R.id.action_reply, "Reply");
        assertEquals(View.VISIBLE, shared.findViewById(R.id.wrap_reply_input_outer).getVisibility());
        assertEquals("Bob", ((TextView) shared.findViewById(R.id.text_quoted_user)).getText().toString());
        assertEquals("Location", ((TextView) shared.findViewById(R.id.text_quoted_content)).getText().toString());
        ((EditText) shared.findViewById(R.id.input_message)).setText("Nice place");
        // With text typed, clicking record_button sends the reply and the quote bar closes.
        shared.findViewById(R.id.record_button).performClick();
        TestSupport.idle(300);
        assertEquals(View.GONE, shared.findViewById(R.id.wrap_reply_input_outer).getVisibility());
        Map<?, ?> reply = null;
        // The reply is found by its text in Bob's copy of the conversation, and it carries the
        // quoted message with the place's address.
        for (Object m : ((Map<?, ?>) TestSupport.read("messages/" + bob + "/" + ann)).values())
            if ("Nice place".equals(((Map<?, ?>) m).get("message"))) reply = (Map<?, ?>) m;
        assertEquals("Here", ((Map<?, ?>) ((Map<?, ?>) reply.get("chatModel")).get("mapModel")).get("address"));
    }

    @Test
    public void deselectingTheLastItemEndsSelection() {
        twoUsers();
        share(new ChatModel(bob, ann, new MapModel(51.5f, -0.1f, "Here"), null), 0);
        MediaOrganizedListActivity shared = open();
        View place = item(tab(shared, 3), 1);
        place.performLongClick();
        TestSupport.idle(300);
        // Clicking the only selected row deselects it, which ends selection: the action bar is
        // gone and the tabs return, so the next click opens the place again.
        place.performClick();
        TestSupport.idle(300);
        assertFalse(shared.findViewById(R.id.action_mode_bar).isShown());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.bottom_tabs).getVisibility());
        place.performClick();
        assertTrue(shadowOf(shared).getNextStartedActivity().getDataString().startsWith("geo:"));
    }

    /** After an adapter's remove(), a row that was below the removed one selects its own new position (finds 16, 17). */
    @Test
    public void rowBelowARemovedOneSelectsItsNewPosition() throws Exception {
        twoUsers();
        File png = MainActivityTest.png("p.png"), doc = MainActivityTest.png("d.pdf");
        LinkModel link = new LinkModel();
        link.setUrl("http://localhost/page");
        // Two of each kind are shared, 0 and 1 ms old, so each tab holds one day's header followed
        // by two items.
        for (int i = 0; i < 2; i++) {
            share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_IMAGE", png), null), i);
            share(new ChatModel(ann, bob, file("SOUL_FILE_TYPE_DOCUMENT", doc), null), i);
            share(new ChatModel(ann, bob, link, "see http://localhost/page", null), i);
            share(new ChatModel(bob, ann, new MapModel(51.5f, -0.1f, "Here"), null), i);
            share(new ChatModel(bob, ann, new ContactModel("1", "Carl", null, Collections.singletonList("c@example.org"), null), null), i);
        }
        MediaOrganizedListActivity shared = open();
        for (int tab = 0; tab < 5; tab++) {
            RecyclerView list = tab(shared, tab);
            Object adapter = list.getAdapter();
            // remove and getSelectedPositions are looked up by name on the adapter's runtime
            // class, so each of the five tab adapters must declare them. Removing position 1 moves
            // the row that was at 2 up to 1.
            adapter.getClass().getMethod("remove", int.class).invoke(adapter, 1);
            TestSupport.idle(300);
            item(list, 1).performLongClick();
            // The long-pressed row must report its new position 1, not the 2 it was bound at.
            assertEquals("tab " + tab, Collections.singletonList(1), adapter.getClass().getMethod("getSelectedPositions").invoke(adapter));
            // Clicking it again deselects it, which ends selection before the next tab is tried.
            item(list, 1).performClick();
            TestSupport.idle(300);
        }
    }
}
