/*
 * Drives the home screen's Chats tab under Robolectric with real MessageDatabase objects. Users
 * are signed in one after another through MainActivityTest.user, and each database is built while
 * its user is the signed-in one. The last user signed in is the one whose home opens. Messages are
 * then sent, and the tab's rows, unread counts and tab badge are read back. After each test the
 * home controller that MainActivityTest keeps is destroyed.
 */
package me.melvovio.gh_hookup;

import static me.melvovio.gh_hookup.MainActivityTest.find;
import static me.melvovio.gh_hookup.MainActivityTest.shownResource;
import static me.melvovio.gh_hookup.MainActivityTest.startMain;
import static me.melvovio.gh_hookup.MainActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.Map;

import me.melvovio.gh_hookup.ui.chat.ChatModelListFragment;
import me.melvovio.gh_hookup.util.network.MessageDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the Chats tab lists the conversations of messages/<me>, with unread counts and the tab badge. */
@RunWith(RobolectricTestRunner.class)
public class ChatModelListFragmentTest {

    @After
    public void tearDown() {
        // startMain keeps the home controller in a static field, so it has to be destroyed here or
        // it would carry over into the next test.
        MainActivityTest.closeMain();
    }

    /** The messages of the person signed in now, who stays the sender of what it sends. */
    static MessageDatabase messages() {
        MessageDatabase messages = new MessageDatabase(RuntimeEnvironment.getApplication());
        // Lets queued work run for 50 ms before the caller goes on, for example before the next
        // user is signed in.
        TestSupport.idle(50);
        return messages;
    }

    static void send(MessageDatabase from, String to, String text) {
        // The third argument is left null; the 50 ms idle afterwards lets the write reach the
        // store and its listeners before the next assertion.
        from.sendMessage(to, text, null);
        TestSupport.idle(50);
    }

    static String text(RecyclerView list, int row, int id) {
        TextView view = list.getChildAt(row).findViewById(id);
        // A hidden field reads as null, so assertNull on an unread count means the count is not
        // shown at all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static String badge(MainActivity main) {
        // The badge is taken as the second child of the first bottom tab; like text(), it gives
        // null when hidden.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.bottom_tabs)).getChildAt(0)).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    @Test
    public void conversationsNewestFirstWithUnreadCountsBadgeAndTapOpensChat() throws IOException {
        String bob = user("+15550102", "Bob", MainActivityTest.png("bob.png").getPath(), "", 1);
        TestSupport.write("user_settings/" + bob + "/show_image_filter", "NONE");
        MessageDatabase fromBob = messages();
        String cid = user("+15550103", "Cid", MainActivityTest.png("cid.png").getPath(), "", 1);
        MessageDatabase fromCid = messages();
        // Ann is signed in last, so the home opened below is hers and the plain messages() calls
        // send as Ann.
        String ann = user("+15550101", "Ann", "", "", 1);
        send(fromBob, ann, "hi ann");
        send(fromBob, ann, "there?");
        send(fromCid, ann, "yo");
        // Ann answers Cid, which makes Cid's conversation the newest and its last message her own.
        send(messages(), cid, "yo back");

        MainActivity main = startMain();
        RecyclerView list = MainActivityTest.list(main, ChatModelListFragment.class);
        // Newest first; my own last message is not unread.
        assertEquals("Cid", text(list, 0, R.id.text_user_name));
        assertEquals("yo back", text(list, 0, R.id.text_message));
        assertEquals("1", text(list, 0, R.id.text_unread_count));
        assertEquals("Bob", text(list, 1, R.id.text_user_name));
        assertEquals("there?", text(list, 1, R.id.text_message));
        assertEquals("2", text(list, 1, R.id.text_unread_count));
        // The counts are 1 and 2 but the badge reads 2, so the badge counts conversations with
        // unread messages, not the messages themselves.
        assertEquals("2", badge(main));

        // A further message from Bob moves his conversation back to the top and raises his count
        // from 2 to 3 while the list stays open.
        send(fromBob, ann, "again");
        assertEquals("Bob", text(list, 0, R.id.text_user_name));
        assertEquals("3", text(list, 0, R.id.text_unread_count));

        // Reading Bob's messages (as the chat screen does) clears his count and his part of the badge.
        Map<?, ?> fromBobToAnn = (Map<?, ?>) TestSupport.read("messages/" + ann + "/" + bob);
        // Every message id in Ann's copy of the conversation with Bob is passed to setMessageSeen
        // with 1.
        for (Object id : fromBobToAnn.keySet()) messages().setMessageSeen(bob, (String) id, 1);
        TestSupport.idle(300);
        assertNull(text(list, 0, R.id.text_unread_count));
        assertEquals("1", badge(main));

        list.getChildAt(0).performClick();
        // Tapping the row starts the chat for result with this request code and passes the peer's
        // id as DATA_USER_ID.
        assertEquals(8946, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertEquals(bob, shadowOf(main).getNextStartedActivity().getStringExtra("DATA_USER_ID"));
        // Bob hides his picture; Cid shows his.
        assertNotEquals(R.drawable.no_picture, MainActivityTest.loadedResource(list.getChildAt(1).findViewById(R.id.image_user)));
        assertEquals(R.drawable.no_picture, shownResource(list.getChildAt(0).findViewById(R.id.image_user)));
    }

    @Test
    public void longPressSelectsAndDeletesConversationOnBothSides() {
        String bob = user("+15550102", "Bob", "", "", 1);
        MessageDatabase fromBob = messages();
        String ann = user("+15550101", "Ann", "", "", 1);
        send(fromBob, ann, "hi ann");
        MainActivity main = startMain();
        RecyclerView list = MainActivityTest.list(main, ChatModelListFragment.class);
        View tabs = main.findViewById(R.id.bottom_tabs);

        // A long press enters selection, which hides the bottom tabs; back then leaves selection
        // without finishing the activity or removing the row.
        list.getChildAt(0).performLongClick();
        TestSupport.idle(100);
        assertEquals(View.GONE, tabs.getVisibility());
        main.onBackPressed();
        TestSupport.idle(100);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(main.isFinishing());
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).performLongClick();
        TestSupport.idle(100);
        // find searches the views of every window, so the Delete entry is found wherever the
        // selection UI shows it.
        find("Delete").performClick();
        TestSupport.idle(300);
        // Deleting removes both copies of the conversation, Ann's and Bob's, and the empty-state
        // layout takes the list's place.
        assertNull(TestSupport.read("messages/" + ann + "/" + bob));
        assertNull(TestSupport.read("messages/" + bob + "/" + ann));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty_content).getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertNull(badge(main));
    }
}
