/*
 * Robolectric tests that drive MessageActivity and its helper classes against Firebase Realtime
 * Database paths: users, messages/owner/peer, user_settings, blocked_users and contacts. Small
 * static helpers write and read those paths and then wait with TestSupport.idle, so each assertion
 * sees the settled result. Other helpers open a chat for the signed-in user, type or send through
 * the input and read rows of the message list. Which side of a chat a test sees depends on the
 * last TestSupport.signIn call, so most tests call twoUsers first and switch users with signIn
 * before opening the other side.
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
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.listener.LinkPreviewCallback;
import me.melvovio.gh_hookup.ui.lifecycle.adapter.LifecycleRecyclerAdapter;
import me.melvovio.gh_hookup.ui.lifecycle.viewholder.LifecycleViewHolder;
import me.melvovio.gh_hookup.ui.views.SoulTextView;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.MapModel;
import me.melvovio.gh_hookup.util.model.SourceContent;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.model.UserSettingsModel;
import me.melvovio.gh_hookup.util.network.LinkPreview;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 21-25, 32-34, 38-39: a conversation (MessageActivity) between two users A and B. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * User ids returned by TestSupport.signIn, filled by twoUsers (a also by
     * messageContentByType); tests treat a as the local user and b as the peer.
     */
    private String a, b;

    /**
     * Signs in b first and a last, so the session left active belongs to a; that is why later
     * open(b) calls act as Alice.
     */
    private void twoUsers() {
        b = TestSupport.signIn("+15550202");
        a = TestSupport.signIn("+15550201");
        // Profiles start with typing state TYPING_NONE, the value the typing test expects the
        // field to fall back to.
        put("users/" + a, new UserModel(a, "Alice", "", "", "About Alice", "TYPING_NONE", 0));
        put("users/" + b, new UserModel(b, "Bob", "", "", "About Bob", "TYPING_NONE", 0));
    }

    /**
     * Writes a value and waits, so the next read or assertion sees it; passing null removes the
     * node, as the blocking test does to unblock.
     */
    private static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        TestSupport.idle(100);
    }

    /**
     * A one-element array carries the result out of the anonymous listener, whose captured locals
     * must be effectively final. If the callback has not run within the wait, or the path is
     * empty, or the read is cancelled, null is returned.
     */
    private static Object get(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        TestSupport.idle(100);
        return value[0];
    }

    private static Map<?, ?> messages(String owner, String peer) {
        // The map is keyed by message id; it is null once the owner has no messages with that
        // peer, which several tests assert.
        return (Map<?, ?>) get("messages/" + owner + "/" + peer);
    }

    /**
     * Picks whichever value the map iterator yields first, so it is only meaningful when exactly
     * one message exists; an empty map throws.
     */
    private static Map<?, ?> first(Map<?, ?> messages) {
        return (Map<?, ?>) messages.values().iterator().next();
    }

    /**
     * Opens the chat for whoever is currently signed in. setup() runs create, start and resume;
     * the one-second wait lets the peer profile and message list load.
     */
    private static MessageActivity open(String peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("DATA_USER_ID", peer);
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        TestSupport.idle(1000);
        return activity;
    }

    /**
     * Only fills the input without sending; in typingShowsOnTheOtherSide this alone is enough to
     * publish the typing state.
     */
    private static void type(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.input_message)).setText(text);
    }

    /**
     * The tests rely on record_button sending the typed text when the input is not empty, then
     * wait for both database copies to be written.
     */
    private static void send(Activity chat, String text) {
        type(chat, text);
        chat.findViewById(R.id.record_button).performClick();
        TestSupport.idle(500);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this helper
     * throws for off-screen positions; replyAndJumpToQuoted scrolls before using it.
     */
    private static View row(Activity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts adapter items, not only the rows currently on screen.
     */
    private static int count(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.list)).getAdapter().getItemCount();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses the text of a message and picks an entry of its (AppCompat) menu. */
    private static void menu(Activity chat, int position, int item) {
        // The short wait lets the popup appear before TestSupport.pickPopupItem chooses an entry
        // by its menu id.
        row(chat, position).findViewById(R.id.text_message).performLongClick();
        TestSupport.idle(100);
        TestSupport.pickPopupItem(item);
    }


    @Test
    public void openFromEntry() {
        twoUsers();
        // Three incoming messages from b are written into a's copy only. m1 is dated three days
        // back, while m2 and m3 come from the same object written twice under new ids.
        ChatModel old = new ChatModel(b, a, "Earlier", null);
        old.setTimeStamp(System.currentTimeMillis() - 3 * 86400000L);
        old.setId("m1");
        put("messages/" + a + "/" + b + "/m1", old);
        ChatModel today = new ChatModel(b, a, "Now", null);
        today.setId("m2");
        put("messages/" + a + "/" + b + "/m2", today);
        today.setId("m3");
        put("messages/" + a + "/" + b + "/m3", today);
        // MainActivity, given a receiver_id, is expected to start the chat itself; the intent it
        // started is then used to build MessageActivity, so the hand-off from the main screen is
        // covered.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("receiver_id", b)).setup().get();
        Activity chat = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle(1000);
        assertEquals("Bob", text(chat, R.id.toolbar_title));
        assertEquals("About Bob", text(chat, R.id.toolbar_subtitle));
        assertEquals(3, count(chat));
        assertEquals("Earlier", text(row(chat, 0), R.id.text_message));
        // The assertions expect a time header on row 0 as the first row and on row 1 after the
        // three-day gap, but none on row 2, which falls on the same day as row 1.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.text_message_time_header).getVisibility());
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.text_message_time_header).getVisibility());
        assertEquals(View.GONE, row(chat, 2).findViewById(R.id.text_message_time_header).getVisibility());
    }

    @Test
    public void sendTextShowsOnBothSides() {
        twoUsers();
        MessageActivity chat = open(b);
        // The text mixes bold, italic and strike markers, a surrogate pair and a newline, covering
        // both how it is stored and how it is rendered.
        send(chat, "Hi *there* \uD83D\uDE00\n_see_ ~this~");
        Map<?, ?> mine = messages(a, b), theirs = messages(b, a);
        assertEquals(1, mine.size());
        // Each message is stored twice, once under the sender and once under the peer, with the
        // same key in both copies.
        assertEquals(mine.keySet(), theirs.keySet());
        Map<?, ?> copy = (Map<?, ?>) theirs.values().iterator().next();
        assertEquals("Hi *there* \uD83D\uDE00\n_see_ ~this~", copy.get("message"));
        assertEquals(a, copy.get("uid"));
        assertEquals("", text(chat, R.id.input_message));

        // Signing in with b's number again switches the session to b, so open(a) shows Bob's side
        // of the same chat.
        TestSupport.signIn("+15550202");
        Activity other = open(a);
        CharSequence shown = ((TextView) row(other, 0).findViewById(R.id.text_message)).getText();
        // Stored text keeps its markers, but the displayed text drops them and turns them into
        // spans: one bold span over "there" and one strikethrough span.
        assertEquals("Hi there \uD83D\uDE00\nsee this", shown.toString());
        Spanned spans = (Spanned) shown;
        StyleSpan bold = spans.getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals("there", shown.subSequence(spans.getSpanStart(bold), spans.getSpanEnd(bold)).toString());
        assertEquals(1, spans.getSpans(0, shown.length(), StrikethroughSpan.class).length);
    }

    @Test
    public void secondChatClosedOnTopLeavesTheFirstWithItsOwnPeer() {
        twoUsers();
        put("users/c", new UserModel("c", "Cat", "", "", "", "TYPING_NONE", 0));
        MessageActivity chat = open(b);
        // A second chat with a different peer is stacked on top and then torn down. The assertions
        // check that the first chat still sends to b and nothing is written under c's copy.
        org.robolectric.android.controller.ActivityController<MessageActivity> other = Robolectric.buildActivity(MessageActivity.class,
                new Intent().putExtra("DATA_USER_ID", "c")).setup();
        TestSupport.idle(500);
        other.pause().stop().destroy();
        send(chat, "Still Bob");
        assertEquals("Still Bob", first(messages(b, a)).get("message"));
        assertNull(messages("c", a));
    }

    @Test
    public void sendLinkWithPreviewAndOpenIt() throws Exception {
        twoUsers();
        // Port 0 asks the OS for a free port; the actual port is read back from the server address
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] page = ("<html><head><title>Local page</title>"
                    + "<meta name=\"description\" content=\"Served here\"></head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            MessageActivity chat = open(b);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            type(chat, "look " + url);
            // Polls up to 40 times 500 ms, about 20 seconds, until the preview title appears,
            // since the page is fetched over a real socket.
            for (int i = 0; i < 40 && !"Local page".equals(text(chat, R.id.link_preview_title)); i++) TestSupport.idle(500);
            assertEquals("Served here", text(chat, R.id.link_preview_description));
            chat.findViewById(R.id.record_button).performClick();
            TestSupport.idle(500);
            // The sent message carries a linkModel holding the URL and the fetched title.
            Map<?, ?> link = (Map<?, ?>) ((Map<?, ?>) messages(b, a).values().iterator().next()).get("linkModel");
            assertEquals(url, link.get("url"));
            assertEquals("Local page", link.get("title"));
            assertEquals("Local page", text(row(chat, 0), R.id.link_preview_title));
            ((ViewGroup) row(chat, 0).findViewById(R.id.message_body)).getChildAt(0).performClick();
            Intent browser = shadowOf(chat).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void linkPreviewLoadsAgainAfterFailure() {
        LinkPreview preview = new LinkPreview(RuntimeEnvironment.getApplication());
        int[] started = new int[1];
        boolean[] failed = new boolean[1];
        preview.setLinkPreviewCallback(new LinkPreviewCallback() {
            @Override public void onPreExecute() { started[0]++; }
            @Override public void onPostExecute(SourceContent content, boolean isNull) { }
            // Counts as failure only after a start has been seen, so a cancel without a prior
            // onPreExecute does not end the wait.
            @Override public void onCancel() { failed[0] = started[0] > 0; }
        });
        preview.load("http://127.0.0.1:1/page"); // nothing listens there
        // Waits up to 10 seconds for the failed fetch to report onCancel.
        TestSupport.until(() -> failed[0], 10000);
        preview.load("http://127.0.0.1:1/page");
        // Nothing idles between the second load and this check, so onPreExecute must run during
        // load itself; a count of 2 shows a failed load does not block later ones.
        assertEquals(2, started[0]);
    }

    @Test
    public void textSentBeforeOwnProfileLoaded() {
        twoUsers();
        MessageDatabase database = new MessageDatabase(RuntimeEnvironment.getApplication());
        // Clearing the static loaded profile makes sendMessage run as if the sender's own profile
        // had not arrived yet; the message must still reach b's copy.
        UserDatabase.userLoaded = null;
        database.sendMessage(b, "Early", null);
        TestSupport.idle(100);
        assertEquals("Early", first(messages(b, a)).get("message"));
    }

    @Test
    public void typingShowsOnTheOtherSide() {
        twoUsers();
        TestSupport.signIn("+15550202");
        // Bob's chat stays alive after the session switches to Alice, and its typing view is held
        // so it can be checked while Alice types.
        Activity bobsChat = open(a);
        View typing = bobsChat.findViewById(R.id.layout_typing_preview);
        assertEquals(View.GONE, typing.getVisibility());
        TestSupport.signIn("+15550201");
        Activity alicesChat = open(b);
        type(alicesChat, "Hel");
        TestSupport.idle(300);
        // Typing in Alice's chat writes b's id into a's typingTo field, and Bob's open chat shows
        // the indicator.
        assertEquals(b, get("users/" + a + "/typingTo"));
        assertEquals(View.VISIBLE, typing.getVisibility());
        // After a further pause without input, typingTo must return to TYPING_NONE and the
        // indicator must hide.
        TestSupport.idle(2500);
        assertEquals("TYPING_NONE", get("users/" + a + "/typingTo"));
        assertEquals(View.GONE, typing.getVisibility());
    }

    @Test
    public void seenTicksAsReaderAllows() {
        twoUsers();
        MessageActivity chat = open(b);
        send(chat, "Hello");
        // The status icon stays hidden until the peer has seen the message.
        assertEquals(View.GONE, row(chat, 0).findViewById(R.id.image_message_status).getVisibility());
        UserSettingsModel bobs = new UserSettingsModel();
        // An EXCEPT filter listing a means Bob does not send seen receipts to Alice, so opening
        // the chat as Bob must leave seenTimestamp at 0.
        bobs.setShow_seen_filter("EXCEPT");
        bobs.setShow_seen_list(Collections.singletonList(a));
        put("user_settings/" + b, bobs);
        TestSupport.signIn("+15550202");
        // The first chat is finished, so the next open(a) is a fresh activity that applies the
        // changed filter.
        open(a).finish();
        assertEquals(0L, first(messages(a, b)).get("seenTimestamp"));
        // Switching the same list to ONLY lets receipts reach Alice, so reopening sets both the
        // seen and the delivered timestamps.
        put("user_settings/" + b + "/show_seen_filter", "ONLY");
        open(a);
        assertTrue((Long) first(messages(a, b)).get("seenTimestamp") > 0);
        assertTrue((Long) first(messages(a, b)).get("deliveredTimestamp") > 0);
        TestSupport.signIn("+15550201");
        Activity again = open(b);
        assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.image_message_status).getVisibility());
    }

    @Test
    public void seenToContactsNeedsContact() {
        twoUsers();
        UserSettingsModel mine = new UserSettingsModel();
        mine.setShow_seen_filter("CONTACTS");
        // A Boolean array starts as null; assertFalse unboxes it, so the check fails with an
        // exception if the callback never ran.
        Boolean[] allowed = new Boolean[1];
        UserDatabase users = new UserDatabase(RuntimeEnvironment.getApplication());
        // Under the CONTACTS filter the answer depends on contacts/a/b existing, since a is the
        // signed-in user; it is false until that entry is written.
        SoulDatabase.seenCanBeSend(b, mine, users, ok -> allowed[0] = ok);
        TestSupport.idle(100);
        assertFalse(allowed[0]);
        put("contacts/" + a + "/" + b, true);
        SoulDatabase.seenCanBeSend(b, mine, users, ok -> allowed[0] = ok);
        TestSupport.idle(100);
        assertTrue(allowed[0]);
    }

    @Test
    public void headerFollowsPeerPrivacy() {
        twoUsers();
        UserSettingsModel bobs = new UserSettingsModel();
        // Bob hides his about text from a; the subtitle is expected to become INVISIBLE, not GONE.
        bobs.setShow_about_filter("EXCEPT");
        bobs.setShow_about_list(Collections.singletonList(a));
        put("user_settings/" + b, bobs);
        MessageActivity chat = open(b);
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.toolbar_subtitle).getVisibility());
        // The open chat reacts to setting changes without being reopened, as each assertion
        // follows only a write.
        put("user_settings/" + b + "/show_about_filter", "ONLY");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.toolbar_subtitle).getVisibility());
        // Once Bob blocks Alice, the subtitle is expected to stay hidden even under EVERYONE.
        put("blocked_users/" + b + "/" + a, true);
        put("user_settings/" + b + "/show_about_filter", "EVERYONE");
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.toolbar_subtitle).getVisibility());
    }

    @Test
    public void replyAndJumpToQuoted() {
        twoUsers();
        MessageActivity chat = open(b);
        send(chat, "Question?");
        // One question plus 30 fillers give 31 rows, enough to push row 0 off screen once the list
        // sits at the bottom.
        for (int i = 1; i <= 30; i++) send(chat, "filler " + i);
        RecyclerView list = chat.findViewById(R.id.list);
        list.scrollToPosition(0);
        TestSupport.idle(300);
        menu(chat, 0, R.id.action_reply);
        View preview = chat.findViewById(R.id.layout_chat_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("Question?", text(preview, R.id.text_quoted_content));
        // Rendering a video reply into the same preview replaces the quoted text and sets the
        // videocam icon.
        SoulDatabase.renderRepliedChat(chat, preview, new ChatModel(b, a, new FileModel("SOUL_FILE_TYPE_VIDEO", "u", "clip.mp4", 1), null), new UserModel());
        assertEquals("Sent a video", text(preview, R.id.text_quoted_content));
        ImageView type = preview.findViewById(R.id.image_quoted_content_type);
        assertEquals(R.drawable.ic_videocam_black_24dp, shadowOf(type.getDrawable()).getCreatedFromResId());
        // Choosing reply again restores the quote of row 0, which the direct render above had
        // overwritten.
        menu(chat, 0, R.id.action_reply);
        send(chat, "Answer");
        Map<?, ?> reply = null;
        for (Object m : messages(b, a).values()) if ("Answer".equals(((Map<?, ?>) m).get("message"))) reply = (Map<?, ?>) m;
        // The stored reply embeds the quoted message under chatModel.
        assertEquals("Question?", ((Map<?, ?>) reply.get("chatModel")).get("message"));
        assertEquals(View.GONE, preview.getVisibility());
        TestSupport.idle(500);
        // After sending, the list is expected to be at the bottom, so row 0 is no longer bound.
        assertNull(list.findViewHolderForAdapterPosition(0));
        // Row 31 is the answer (question at 0, fillers at 1 to 30); clicking its quote is expected
        // to scroll back until row 0 is bound again.
        row(chat, 31).findViewById(R.id.text_container).performClick();
        TestSupport.idle(1000);
        assertNotNull(list.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void deleteMineAndIncoming() {
        twoUsers();
        TestSupport.signIn("+15550202");
        // Bob's message becomes row 0 and Alice's row 1 in Alice's chat.
        send(open(a), "From Bob");
        TestSupport.signIn("+15550201");
        MessageActivity chat = open(b);
        send(chat, "From Alice");
        assertEquals(2, count(chat));
        // Deleting her own message removes it from both copies, leaving only Bob's message on each
        // side.
        menu(chat, 1, R.id.action_delete);
        assertEquals(1, messages(a, b).size());
        assertEquals(1, messages(b, a).size());
        // Deleting an incoming message removes it only from Alice's copy; her node disappears
        // entirely while Bob's copy keeps its message.
        menu(chat, 0, R.id.action_delete);
        assertNull(messages(a, b));
        assertEquals(1, messages(b, a).size());
        assertEquals(0, count(chat));
    }

    @Test
    public void forwardTextToChosenUser() {
        twoUsers();
        // A third user is signed in only to create an id and profile, then the session returns to
        // Alice.
        String c = TestSupport.signIn("+15550203");
        put("users/" + c, new UserModel(c, "Carol", "", "", "", "TYPING_NONE", 0));
        TestSupport.signIn("+15550201");
        MessageActivity chat = open(b);
        send(chat, "Pass it on");
        menu(chat, 0, R.id.action_forward);
        // Forwarding starts the user selector for a result; the test builds that selector itself
        // and passes its result back with receiveResult.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity selector = Robolectric.buildActivity(UserSelectorActivity.class, pick).setup().get();
        TestSupport.idle(500);
        RecyclerView users = selector.findViewById(R.id.list_users);
        // Only rows currently laid out in the selector are searched for Carol.
        for (int i = 0; i < users.getChildCount(); i++)
            if (findText(users.getChildAt(i), "Carol")) users.getChildAt(i).performClick();
        selector.findViewById(R.id.fab_done).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        TestSupport.idle(500);
        Map<?, ?> forwarded = messages(c, a);
        assertEquals(1, forwarded.size());
        assertEquals("Pass it on", ((Map<?, ?>) forwarded.values().iterator().next()).get("message"));
        // The forward reaches only the chosen user; nothing is written under messages/b/c.
        assertNull(messages(b, c));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; a TextView answers
     * for itself and any other view searches its children.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (findText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void openStoryReplyBubble() {
        twoUsers();
        TestSupport.signIn("+15550202");
        StatusModel story = new StatusModel("STATUS_TEXT", "My story");
        story.setAdded(System.currentTimeMillis());
        story.setFont("serif");
        story.setColor("#336699");
        // Signed in as Bob, sends a reply to a story to Alice, with the story's font and color
        // set.
        new MessageDatabase(RuntimeEnvironment.getApplication()).sendStatus(a, story, "Nice story");
        TestSupport.idle(200);
        TestSupport.signIn("+15550201");
        MessageActivity chat = open(b);
        row(chat, 0).findViewById(R.id.status_container).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        // Tapping the story bubble is expected to start StoriesViewerActivity, which must not
        // finish right away and must show Alice in its title.
        assertEquals(StoriesViewerActivity.class.getName(), viewer.getComponent().getClassName());
        Activity stories = Robolectric.buildActivity(StoriesViewerActivity.class, viewer).setup().get();
        TestSupport.idle(500);
        assertFalse(stories.isFinishing());
        assertEquals("Alice", text(stories, R.id.toolbar_title));
    }

    @Test
    public void blockedByPeerHidesInput() {
        twoUsers();
        // blocked_users/b/a marks Alice as blocked by Bob; the reply input is expected to be GONE
        // until that entry is removed.
        put("blocked_users/" + b + "/" + a, true);
        MessageActivity chat = open(b);
        assertEquals(View.GONE, chat.findViewById(R.id.wrap_reply_input).getVisibility());
        put("blocked_users/" + b + "/" + a, null);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.wrap_reply_input).getVisibility());
    }

    /** A row's observers wait while it is off screen and get the news once it is back (find 15). */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void rowObserversFollowDetachAndReattach() {
        twoUsers();
        MessageActivity chat = open(b);
        send(chat, "Hi");
        RecyclerView list = chat.findViewById(R.id.list);
        // The row holder serves as a LifecycleOwner whose state the adapter drives on detach and
        // attach. LiveData only delivers to active owners and hands over the latest value when the
        // owner becomes active again, so exactly one value arrives.
        LifecycleViewHolder row = (LifecycleViewHolder) list.findViewHolderForAdapterPosition(0);
        LifecycleRecyclerAdapter adapter = (LifecycleRecyclerAdapter) list.getAdapter();
        MutableLiveData<String> news = new MutableLiveData<>();
        List<String> seen = new ArrayList<>();
        news.observe(row, seen::add);
        adapter.onViewDetachedFromWindow(row);
        news.setValue("while away");
        assertTrue(seen.isEmpty());
        adapter.onViewAttachedToWindow(row);
        assertEquals(Collections.singletonList("while away"), seen);
    }

    @Test
    public void formattedText() {
        // Consecutive CRLF pairs collapse into a single break, while passing true leaves this
        // input unchanged.
        assertEquals("a<br />b", SoulDatabase.formatMessageText("a\r\n\r\nb", false));
        assertEquals("*a*\nb", SoulDatabase.formatMessageText("*a*\nb", true));
        SoulTextView view = new SoulTextView(RuntimeEnvironment.getApplication());
        // Underscores inside a word or a URL are not read as italic markers, while *ok* still
        // loses its bold markers.
        view.setText(Html.fromHtml(SoulDatabase.formatMessageText("snake_case x.org/a_b_ *ok*", false)));
        assertEquals("snake_case x.org/a_b_ ok", view.getText().toString());
    }

    @Test
    public void messageContentByType() {
        // Signs in a so that messages sent by a read as "You replied" and those sent to a read as
        // "Replied to your story".
        a = TestSupport.signIn("+15550201");
        assertEquals("Sent an image", SoulDatabase.getMessageContent(new ChatModel(a, "x", new FileModel("SOUL_FILE_TYPE_IMAGE", "u", "n", 1), null)));
        assertEquals("Sent a voice", SoulDatabase.getMessageContent(new ChatModel(a, "x", new FileModel("SOUL_FILE_TYPE_VOICE", "u", "n", 1), null)));
        assertEquals("Shared a location", SoulDatabase.getMessageContent(new ChatModel(a, "x", new MapModel(1, 2, ""), null)));
        assertEquals("Shared a link", SoulDatabase.getMessageContent(new ChatModel(a, "x", new LinkModel(), "t", null)));
        assertEquals("You replied to their story", SoulDatabase.getMessageContent(new ChatModel(a, "x", new StatusModel(), "t")));
        assertEquals("Replied to your story", SoulDatabase.getMessageContent(new ChatModel("x", a, new StatusModel(), "t")));
        // Plain text content comes back with newlines turned into break tags.
        assertEquals("a<br />b", SoulDatabase.getMessageContent(new ChatModel("x", a, "a\nb", null)));
        // A text message that quotes another message still counts as a text message.
        assertTrue(SoulDatabase.isTextMessage(new ChatModel("x", a, "t", new ChatModel("x", a, "q", null))));
        assertTrue(SoulDatabase.isAudioMessage(new ChatModel(a, "x", new FileModel("SOUL_FILE_TYPE_VOICE", "u", "n", 1), null)));
    }
}
