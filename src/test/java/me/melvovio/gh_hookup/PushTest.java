/*
 * Tests push handling against a PushyServer started once for the class. Its pushes list and topics
 * map record what the app sent and subscribed to. user waits for Pushy registration, signs in and
 * writes a profile. message writes both copies of a chat message. push sends an image push through
 * PushyAPI and waits until the server has recorded it. Receiving tests then check delivery
 * timestamps, notifications and in-app banners, while sending tests read the recorded push JSON.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.melvovio.gh_hookup.services.workers.PushyAPI;
import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.LinkModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;
import me.melvovio.gh_hookup.util.network.UserDatabase;
import me.pushy.sdk.Pushy;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PushyServer;

/** Push notifications: receiving (Pushy, FCM), sending on a new message, and the device token and topic. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Shared by all tests, so pushes accumulate. Tests therefore compare against a count taken
     * just before sending.
     */
    private static PushyServer pushy;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPushy() throws Exception {
        pushy = TestSupport.startPushy();
    }

    @AfterClass
    public static void stopPushy() {
        pushy.stop();
    }

    @Before
    public void trustPushy() {
        // Runs before every test, since Robolectric gives each test a fresh application instance.
        pushy.trustIn(app);
    }

    /** Signs in (once this device has its Pushy token) as a user with a profile; returns the uid. */
    private String user(String phone, String name) {
        // Waits up to 30 s for a device token first, so the later token and topic steps have one
        // to use.
        TestSupport.until(() -> Pushy.isRegistered(app), 30000);
        String uid = TestSupport.signIn(phone);
        Client.getDatabaseReference(app, "users").child(uid).setValue(new UserModel(uid, name, "", "", "", "", 0));
        TestSupport.idle(100);
        return uid;
    }

    /** Writes both copies of a message from sender to receiver, as sending does, and returns its id. */
    private String message(String sender, String receiver) {
        ChatModel chat = new ChatModel(sender, receiver, "Hello", null, "Ann");
        Client.getDatabaseReference(app, "messages").child(sender).child(receiver).child(chat.getId()).setValue(chat);
        // The receiver's copy is a clone with ruid set to the sender, stored under
        // messages/receiver/sender. Both copies share chat.getId(), so delivery can be marked on
        // each under the same id.
        ChatModel copy = chat.cloneModel();
        copy.setRuid(sender);
        Client.getDatabaseReference(app, "messages").child(receiver).child(sender).child(chat.getId()).setValue(copy);
        TestSupport.idle(100);
        return chat.getId();
    }

    /** Sends a push from the sender's device, through PushyAPI and the stand-in, to the receiver's topic. */
    private void push(String sender, String receiver, String messageId) {
        // An 8×8 bitmap, compressed to PNG and sent as a base64 data URI, gives the notification a
        // picture to decode.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, String> data = new HashMap<>();
        // receiver_id carries the sender's uid, and the receiving device opens the chat with that
        // user, as the DATA_USER_ID checks show.
        data.put("receiver_id", sender);
        data.put("receiver_name", "Ann");
        data.put("message_id", messageId);
        data.put("message", "Sent an image");
        data.put("image", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        int count = pushy.pushes.size();
        // Addressed to the receiver's topic, for example /topics/push_ followed by the uid.
        PushyAPI.sendPush(app, new PushyAPI.PushyPushRequest(data, "/topics/push_" + receiver));
        TestSupport.until(() -> pushy.pushes.size() > count, 30000);
        // The extra idle lets the receiving side handle the push before assertions run.
        TestSupport.idle(500);
    }

    @Test
    public void pushInBackgroundMarksDeliveredAndNotifies() throws Exception {
        // "annuid" never signs in; only the messages she appears to have sent exist.
        String me = user("+15550101", "Bob"), ann = "annuid";
        assertTrue(new UserDatabase(app).updateDeviceToken());
        String id = message(ann, me);
        TestSupport.idle(1000);
        push(ann, me, id);

        // Handling the push sets a non-zero deliveredTimestamp on both copies of the message.
        assertNotEquals(0L, ((Number) TestSupport.read("messages/" + me + "/" + ann + "/" + id + "/deliveredTimestamp")).longValue());
        assertNotEquals(0L, ((Number) TestSupport.read("messages/" + ann + "/" + me + "/" + id + "/deliveredTimestamp")).longValue());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sent an image", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        // Sending the notification's content intent opens the chat with the sender.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ann, opened.getStringExtra("DATA_USER_ID"));
    }

    @Test
    public void pushInFrontShowsBannerUnlessThatChatIsOpen() throws Exception {
        String me = user("+15550102", "Bob"), ann = "annuid", carl = "carluid";
        new UserDatabase(app).updateDeviceToken();
        String fromAnn = message(ann, me), fromCarl = message(carl, me);
        // With Ann's chat in front, pushes arrive while a chat is already open.
        Activity chat = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("DATA_USER_ID", ann)).setup().get();
        TestSupport.idle(1000);
        ViewGroup decor = (ViewGroup) chat.getWindow().getDecorView();
        // Baseline child count of the decor view; a banner shows up as one more child.
        int views = decor.getChildCount();

        // Ann's push is marked delivered but adds no banner, because her chat is the one open.
        push(ann, me, fromAnn);
        assertNotEquals(0L, ((Number) TestSupport.read("messages/" + me + "/" + ann + "/" + fromAnn + "/deliveredTimestamp")).longValue());
        assertEquals(views, decor.getChildCount());
        // Carl's push adds a banner to the decor view and posts no system notification.
        push(carl, me, fromCarl);
        assertEquals(views + 1, decor.getChildCount());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // The banner is the first child past the baseline count.
        View banner = decor.getChildAt(views);
        banner.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(carl, opened.getStringExtra("DATA_USER_ID"));
    }

    @Test
    public void fcmDataMessageNotifiesAndOpensTheChat() throws Exception {
        TestSupport.signIn("+15550103");
        Intent message = new Intent().putExtra("message", "Hi there").putExtra("sender_name", "Ann").putExtra("uid", "annuid");
        // The intent's extras stand in for the data message's fields, and startCommand hands them
        // to the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi there", notification.extras.getString(Notification.EXTRA_TEXT));
        // a second sender gets a notification of its own and leaves Ann's opening Ann's chat
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("message", "Yo")
                .putExtra("sender_name", "Bob").putExtra("uid", "bobuid")).create().startCommand(0, 1);
        // Bob's message gets a second notification instead of replacing Ann's.
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("annuid", opened.getStringExtra("DATA_USER_ID"));
    }

    @Test
    public void sentMessagePushesToTheReceiversTopic() {
        String me = user("+15550104", "Ann");
        // Cleared first, so the wait that follows only ends once a fresh load has set it again.
        UserDatabase.userLoaded = null;
        MessageDatabase messages = new MessageDatabase(app);
        TestSupport.until(() -> UserDatabase.userLoaded != null, 30000);
        int before = pushy.pushes.size();
        // The push's topic lowercases the receiver's uid ("BobUid" gives /topics/push_bobuid),
        // while the stored message path keeps its case.
        messages.sendMessage("BobUid", "Hello\nBob", null);
        TestSupport.until(() -> pushy.pushes.size() > before, 30000);

        JSONObject push = pushy.pushes.get(pushy.pushes.size() - 1);
        assertEquals("/topics/push_bobuid", push.optString("to"));
        JSONObject data = push.optJSONObject("data");
        // receiver_id and receiver_name carry the sender's uid and name, the chat the receiver
        // will open.
        assertEquals(me, data.optString("receiver_id"));
        assertEquals("Ann", data.optString("receiver_name"));
        assertEquals("Hello\nBob", data.optString("message"));
        assertNotNull(TestSupport.read("messages/BobUid/" + me + "/" + data.optString("message_id")));
    }

    @Test
    public void homeStoresTheDeviceTokenAndSubscribesTheTopic() {
        String me = user("+15550105", "Bob");
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        String token = Pushy.getDeviceCredentials(app).token;
        TestSupport.until(() -> pushy.topics.get(token).contains("push_" + me), 30000);
        assertEquals(token, TestSupport.read("users/" + me + "/deviceToken"));
    }

    @Test
    public void onlyFinishedMessagesArePushedWithTheirPreview() {
        String me = user("+15550106", "Ann");
        MessageDatabase messages = new MessageDatabase(app);
        FileModel image = new FileModel("SOUL_FILE_TYPE_IMAGE", "file:///a.jpg", "a.jpg", 10);
        image.setThumbnail("data:image/jpeg;base64,AAAA");
        // This image is not yet completed, and the error message after it is flagged with
        // setError, so neither may push.
        messages.send("bob", "unfinished", messages.createFileModel("bob", image, null));
        ChatModel error = new ChatModel(me, "bob", "oops", null);
        error.setError(true);
        messages.send("bob", "error", error);
        int before = pushy.pushes.size();
        // Only after completion does sending the image push.
        image.setCompleted(1);
        messages.send("bob", "image", messages.createFileModel("bob", image, null));
        LinkModel link = new LinkModel();
        link.setImage("http://127.0.0.1/link.png");
        messages.send("bob", "link", new ChatModel(me, "bob", link, "see this", null));
        TestSupport.until(() -> pushy.pushes.size() >= before + 2, 30000);
        // The extra half second gives any unexpected third push time to arrive, so the exact count
        // below catches it.
        TestSupport.idle(500);

        assertEquals(before + 2, pushy.pushes.size());
        Map<String, JSONObject> sent = new HashMap<>();
        // Pushes are keyed by message_id, which here is the id passed to send: "image" or "link".
        for (JSONObject push : pushy.pushes.subList(before, before + 2)) {
            sent.put(push.optJSONObject("data").optString("message_id"), push.optJSONObject("data"));
        }
        assertEquals("Sent an image", sent.get("image").optString("message"));
        // The image push carries the thumbnail data URI. The link push carries its picture under
        // "link" and has no "image" key.
        assertEquals("data:image/jpeg;base64,AAAA", sent.get("image").optString("image"));
        assertEquals("Shared a link", sent.get("link").optString("message"));
        assertEquals("http://127.0.0.1/link.png", sent.get("link").optString("link"));
        assertFalse(sent.get("link").has("image"));
    }
}
