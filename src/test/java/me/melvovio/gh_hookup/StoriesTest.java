/*
 * Exercises the stories feature end to end against the Firebase database and the app's storage
 * folder as the tests see them. Helpers write users and story rows straight into the database,
 * then open the home screen, the viewer or the editor screens and drive them by clicks, touches
 * and Robolectric's recorded intents and results. The last user() call decides who is signed in,
 * so each test orders its calls to pick the viewer. After each story action the tests read the
 * stored nodes back, or inspect the views, to check filters, expiry, view records, uploads,
 * replies and privacy.
 */
package me.melvovio.gh_hookup;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fxn.pix.Pix;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.melvovio.gh_hookup.emp.ViewsBottomSheet;
import me.melvovio.gh_hookup.ui.status.StatusModelListFragment;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.model.StatusRowModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12-20: stories between users (the Status tab, posting, watching, replies, views, my stories, privacy). */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    /**
     * One hour in milliseconds; story ages are scaled by it, so a 25-hour-old story gets an added
     * time of now minus 90,000,000 ms.
     */
    private static final long HOUR = 3600_000;
    /**
     * Kept so closeMain can tear the home screen down; it is set only by main().
     */
    private ActivityController<MainActivity> mainController;

    /** Closes the home screen as a user would. */
    @After
    public void closeMain() {
        // Tests that open only other screens never call main(), so the controller can be null
        // here.
        if (mainController != null) mainController.pause().stop().destroy();
    }

    private static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    private static DataSnapshot snapshot(String path) {
        // A one-element array lets the anonymous listener hand the snapshot back to this method.
        DataSnapshot[] value = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot; }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // Gives the listener time to fire; if it has not fired, or the read was cancelled, null is
        // returned.
        TestSupport.idle(50);
        return value[0];
    }

    private static <T> T read(String path, Class<T> type) {
        // Firebase maps the node onto the class and returns null for a missing node, which tests
        // use to check that a setting was removed.
        return snapshot(path).getValue(type);
    }

    /** Signs in with phone and gives the user a profile. */
    private static String user(String phone, String name) {
        // Each call signs in as this phone, so whoever is created last is the signed-in user for
        // the rest of the test.
        String uid = TestSupport.signIn(phone);
        db("users/" + uid).setValue(new UserModel(uid, name, "", "", "", "TYPING_NONE", 1));
        return uid;
    }

    /** A finished text story, hoursOld hours old, shown as filter/list say. */
    private static StatusModel story(String text, double hoursOld, String filter, String... list) {
        StatusModel story = new StatusModel("STATUS_TEXT", text);
        story.setColor("#336699");
        story.setFont("exo");
        // Ages may be fractional: 0.5 hours puts the story 1,800,000 ms in the past.
        story.setAdded(System.currentTimeMillis() - (long) (hoursOld * HOUR));
        story.setFilterType(filter);
        // The varargs are copied into a growable list so the stored filter list can be read back
        // and compared as a plain list.
        story.setFilterList(new ArrayList<>(Arrays.asList(list)));
        return story;
    }

    private static void post(String uid, StatusModel... stories) {
        // The row's time is that of the last story given, so at least one story is required; for
        // ("mine" 0.5 h, "sending" 0.1 h) the row time is now minus 0.1 h.
        StatusRowModel row = new StatusRowModel(uid, stories[stories.length - 1].getAdded());
        row.setStatusModels(Arrays.asList(stories));
        // setValue replaces the whole node, so a second post for the same user drops the earlier
        // stories.
        db("status/" + uid).setValue(row);
    }

    private static List<String> texts(StatusRowModel row) {
        List<String> texts = new ArrayList<>();
        for (StatusModel story : row.getStatusModels()) texts.add(story.getData());
        return texts;
    }

    private static List<List<String>> views(String uid) {
        List<List<String>> views = new ArrayList<>();
        // Gives one list per story in stored order, so [[], [b]] means only the second story was
        // seen, by b.
        for (StatusModel story : read("status/" + uid, StatusRowModel.class).getStatusModels()) views.add(story.getViews());
        return views;
    }

    /** A picture (.png) or a file of size bytes, in the app's cache, or in Storage at storagePath. */
    private static File file(String name, int size, String storagePath) throws Exception {
        File app = RuntimeEnvironment.getApplication().getFilesDir();
        // With no storagePath the file goes to the cache folder beside the app's files; otherwise
        // it goes under files/storage/ at that path, which the tests treat as the app's Storage
        // copy.
        File file = storagePath == null ? new File(app.getParentFile(), "cache/" + name) : new File(app, "storage/" + storagePath);
        file.getParentFile().mkdirs();
        // Non-pictures are size zero bytes; a .png name always gets a real 40x30 PNG, whatever
        // size says.
        if (!name.endsWith(".png")) FileUtils.writeByteArrayToFile(file, new byte[size]);
        else try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private MainActivity main() {
        // Granted before the activity is built, so the home screen starts with storage write
        // access already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Half a second lets the feed load the rows written by the test before anything is
        // asserted.
        TestSupport.idle(500);
        return mainController.get();
    }

    private static StatusModelListFragment feed(MainActivity main) {
        // Returns the first Status-tab fragment the home screen holds, and fails the test if there
        // is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof StatusModelListFragment) return (StatusModelListFragment) f;
        throw new AssertionError("no status tab");
    }

    /** The user ids of the recent (0), viewed (1) or muted (2) rows. */
    private static List<String> rows(MainActivity main, int list) {
        List<String> ids = new ArrayList<>();
        for (StatusRowModel row : feed(main).getStatusRowModels(list)) ids.add(row.getUserId());
        return ids;
    }

    private static View row(MainActivity main, int list) {
        // The list index picks the recent, viewed or muted RecyclerView; the first laid-out child
        // is returned, or null when that list is empty.
        int[] lists = {R.id.list_status_recent, R.id.list_status_viewed, R.id.list_status_muted};
        return ((RecyclerView) feed(main).getView().findViewById(lists[list])).getChildAt(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Robolectric only records started intents, so tests build the next screen themselves from
        // the captured intent and then let it settle.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.idle(300);
        return activity;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(200);
    }

    /** Runs the main looper (without moving the clock) until done, giving background work real time. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms each, about 5 seconds of wall time; if the condition never
        // holds it returns quietly and the next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits (running the app) until my story at index i is uploaded. */
    private static StatusModel uploaded(String uid, int i) {
        // Polls up to 100 times, 100 ms of app time each; a story counts only once its row exists,
        // reaches index i and is marked completed.
        for (int t = 0; t < 100; t++) {
            TestSupport.idle(100);
            StatusRowModel row = read("status/" + uid, StatusRowModel.class);
            if (row != null && row.getStatusModels().size() > i && row.getStatusModels().get(i).isCompleted())
                return row.getStatusModels().get(i);
        }
        throw new AssertionError("story " + i + " not uploaded");
    }

    @Test
    public void feedSplitsRowsAndAppliesExpiryAndFilters() throws Exception {
        // Bob is created last, so the feed is Bob's: Ann's rows test expiry, pending and
        // ONLY/EXCEPT filters, Cat's row was already seen by Bob, and Dan is muted by Bob.
        String c = user("+15550203", "Cat"), d = user("+15550204", "Dan");
        String a = user("+15550201", "Ann");
        File expiredFile = file("old.jpg", 10, "status/" + a + "/old.jpg");
        StatusModel expired = story("expired", 25, "EVERYONE"), pending = story("pending", 1, "EVERYONE");
        expired.setStoragePath("status/" + a + "/old.jpg");
        pending.setCompleted(false);
        String b = user("+15550202", "Bob");
        // Of Ann's six stories Bob may see only two: "expired" is past expiry, "pending" is
        // unfinished, "only cat" and "not bob" exclude him.
        post(a, expired, pending, story("only cat", 2, "ONLY", c), story("only bob", 2, "ONLY", b),
                story("not bob", 2, "EXCEPT", b), story("not cat", 1, "EXCEPT", c));
        StatusModel seen = story("seen", 1, "CONTACTS");
        seen.getViews().add(b);
        post(c, seen);
        post(d, story("muted", 1, "EVERYONE"));
        db("user_settings/" + b + "/muted_updates").setValue(Arrays.asList(d));
        StatusModel sending = story("sending", 0.1, "CONTACTS");
        sending.setCompleted(false);
        post(b, story("mine", 0.5, "CONTACTS"), sending);

        MainActivity main = main();
        // Cat's row goes to viewed because Bob is in its only story's views, and Dan's goes to
        // muted because Dan is in Bob's muted_updates.
        assertEquals(Arrays.asList(a), rows(main, 0));
        assertEquals(Arrays.asList("only bob", "not cat"), texts(feed(main).getStatusRowModels(0).get(0)));
        assertEquals(Arrays.asList(c), rows(main, 1));
        assertEquals(Arrays.asList(d), rows(main, 2));
        // the expired story is deleted with its file; the others stay stored for their viewers
        assertEquals(5, read("status/" + a, StatusRowModel.class).getStatusModels().size());
        assertFalse(expiredFile.exists());
        // my card: one story still sending, the last one as preview
        View tab = feed(main).getView();
        // Bob's own card counts the one story not yet completed and previews his last story.
        assertEquals(main.getString(R.string.txt_sending_count, 1), text(tab, R.id.text_story_count));
        assertEquals("sending", text(tab, R.id.text_content));
    }

    /** Removing a row's node empties it from the feed: my card turns empty, and a row below opens its own stories (finds 36, 37). */
    @Test
    public void removedRowsLeaveTheFeedInStep() {
        // Bob is created last and has two stories, so his card is not empty until his node is
        // removed.
        String c = user("+15550203", "Cat"), d = user("+15550204", "Dan");
        post(c, story("from cat", 2, "EVERYONE"));
        post(d, story("from dan", 1, "EVERYONE"));
        String b = user("+15550202", "Bob");
        post(b, story("one", 1, "EVERYONE"), story("two", 1, "EVERYONE"));
        MainActivity main = main();
        assertEquals(Arrays.asList(c, d), rows(main, 0));
        assertEquals(View.GONE, feed(main).getView().findViewById(R.id.wrap_self_empty).getVisibility());
        db("status/" + b).removeValue();
        db("status/" + c).removeValue();
        TestSupport.idle(300);
        assertEquals(View.VISIBLE, feed(main).getView().findViewById(R.id.wrap_self_empty).getVisibility());
        // With Cat's node gone, the first recent row is Dan's, and opening it must show his story
        // rather than a stale one.
        assertEquals("from dan", ((TextView) shown(watch(main, false))).getText().toString());
    }

    @Test
    public void longPressMutesAndUnmutesAUsersStories() {
        // Ann posts and Bob, created last, watches; a long press on her row and confirmation add
        // her to his muted list.
        String a = user("+15550201", "Ann");
        post(a, story("hello", 1, "EVERYONE"));
        String b = user("+15550202", "Bob");
        MainActivity main = main();
        row(main, 0).performLongClick();
        TestSupport.idle(100);
        confirm();
        assertEquals(Arrays.asList(a), read("user_settings/" + b + "/muted_updates", List.class));
        // The muted list now holds Ann's row and the recent list is empty.
        assertEquals(Arrays.asList(a), rows(main, 2));
        assertTrue(rows(main, 0).isEmpty());
        row(main, 2).performLongClick();
        TestSupport.idle(100);
        confirm();
        // Unmuting the only entry removes the node entirely, so read returns null.
        assertNull(read("user_settings/" + b + "/muted_updates", List.class));
        assertEquals(Arrays.asList(a), rows(main, 0));
    }

    @Test
    public void textStoryCyclesColourAndFontAndIsPosted() {
        String a = user("+15550201", "Ann");
        MainActivity main = main();
        main.findViewById(R.id.fab_text).performClick();
        // The text-story editor is opened from the intent the text button recorded on the home
        // screen.
        AddTextStoryActivity add = start(AddTextStoryActivity.class, shadowOf(main).getNextStartedActivity());
        List<String> colours = Arrays.asList(add.getResources().getStringArray(R.array.color_list));
        String[] fonts = add.getResources().getStringArray(R.array.font_list);
        View background = add.findViewById(R.id.container);
        // Masks off alpha and formats the colour as #RRGGBB in upper case to find it in
        // color_list; 0xFF336699 becomes "#336699".
        int colour = colours.indexOf(String.format("#%06X", ((ColorDrawable) background.getBackground()).getColor() & 0xFFFFFF));
        add.findViewById(R.id.btn_color).performClick();
        // The colour button moves to the next list entry, wrapping from the last back to the
        // first.
        String next = colours.get((colour + 1) % colours.size());
        assertEquals(Color.parseColor(next), ((ColorDrawable) background.getBackground()).getColor());
        // One font click is expected to select fonts[1], so the editor starts on fonts[0].
        add.findViewById(R.id.btn_font).performClick();
        ((TextView) add.findViewById(R.id.text_content)).setText("  Hello \uD83D\uDE00 ");
        add.findViewById(R.id.fab_send).performClick();
        TestSupport.idle(300);
        assertTrue(add.isFinishing());
        assertEquals(add.getString(R.string.txt_sending_story), ShadowToast.getTextOfLatestToast());
        StatusModel posted = read("status/" + a, StatusRowModel.class).getStatusModels().get(0);
        assertEquals(Arrays.asList("STATUS_TEXT", "Hello \uD83D\uDE00", next, fonts[1]),
                Arrays.asList(posted.getType(), posted.getData(), posted.getColor(), posted.getFont()));
        // it stays (not taken for an expired story) and shows as ready on my card
        View tab = feed(main).getView();
        assertEquals("Hello \uD83D\uDE00", text(tab, R.id.text_content));
        // The card no longer counts it as sending, so the story was stored as completed.
        assertNotEquals(main.getString(R.string.txt_sending_count, 1), text(tab, R.id.text_story_count));
    }

    @Test
    @org.robolectric.annotation.Config(fontScale = 2f)
    public void textStoryKeepsTheMeasuredSizeUnderLargeSystemText() {
        user("+15550201", "Ann");
        AddTextStoryActivity add = start(AddTextStoryActivity.class, new Intent());
        TextView text = add.findViewById(R.id.text_content);
        text.setText("Hello");
        TestSupport.idle(300);
        // At twice the system font scale, the visible text must keep the size measured on the
        // hidden copy, within half a pixel.
        assertEquals(((TextView) add.findViewById(R.id.text_content_hidden)).getTextSize(), text.getTextSize(), 0.5f);
    }

    @Test
    public void photoAndVideoStoriesAreUploadedByTheWorker() throws Exception {
        // Uploads run in a worker, so WorkManager is started before anything is posted.
        TestSupport.startWorkManager();
        String a = user("+15550201", "Ann");
        MainActivity main = main();
        // camera (tapping my empty card) -> a photo -> the media screen, with a caption
        feed(main).getView().findViewById(R.id.wrap_self_empty).performClick();
        // Tapping the empty card starts the camera for a result, whose intent is captured so a Pix
        // result can be fed back.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = file("photo.png", 0, null);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(Pix.IMAGE_RESULTS, new ArrayList<>(Arrays.asList(photo.getPath()))));
        Intent media = shadowOf(main).getNextStartedActivity();
        MediaHandlerActivity handler = start(MediaHandlerActivity.class, media);
        ((TextView) handler.findViewById(R.id.input_caption)).setText("sunset");
        handler.findViewById(R.id.fab_send).performClick();
        TestSupport.idle(500);
        // Robolectric does not pass results between activities, so the media screen's result is
        // handed to the home screen by hand.
        shadowOf(main).receiveResult(media, shadowOf(handler).getResultCode(), shadowOf(handler).getResultIntent());
        TestSupport.idle(300);
        // Right after sending, the card counts one story still uploading.
        assertEquals(main.getString(R.string.txt_sending_count, 1), text(feed(main).getView(), R.id.text_story_count));
        StatusModel image = uploaded(a, 0);
        assertEquals(Arrays.asList("STATUS_IMAGE", "sunset", "status/" + a + "/photo.png"),
                Arrays.asList(image.getType(), image.getText(), image.getStoragePath()));
        // The story's data is a URI to a local copy of the picture, which must exist as a file.
        assertTrue(new File(Uri.parse(image.getData()).getPath()).isFile());

        // gallery (videos included) -> the media screen, whose result (the clip it made) is posted
        main.findViewById(R.id.fab_gallery).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        File video = file("clip.mp4", 300_000, null);
        // Robolectric cannot read video files, so a 9000 ms duration is registered for this clip
        // for the app to read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(main, Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        media = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(video.getPath()), media.getStringArrayListExtra("DATA_MEDIA_LIST"));
        // The media screen is asked to cut clips to 15000 ms at most.
        assertEquals(15000, media.getIntExtra("DATA_MEDIA_MAX_LENGTH", 0));
        shadowOf(main).receiveResult(media, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("DATA_MEDIA_LIST", new ArrayList<>(Arrays.asList(video.getPath())))
                .putStringArrayListExtra("DATA_MEDIA_CAPTION", new ArrayList<>(Arrays.asList(""))));
        StatusModel clip = uploaded(a, 1);
        // The stored clip keeps the registered 9000 ms duration and shows progress 100 once
        // uploaded.
        assertEquals(Arrays.asList("STATUS_VIDEO", 9000L, 100), Arrays.asList(clip.getType(), clip.getDuration(), clip.getProgress()));
        // The local copy must keep all 300,000 bytes of the clip.
        assertEquals(300_000, new File(Uri.parse(clip.getData()).getPath()).length());
    }

    /** Opens the viewer on the first row of recent stories (someone else's) or on my own card. */
    private static StoriesViewerActivity watch(MainActivity main, boolean mine) {
        // Clicking my own card or the first recent row records the viewer's intent, which is then
        // started.
        if (mine) feed(main).getView().findViewById(R.id.wrap_self_stories).performClick();
        else row(main, 0).performClick();
        return start(StoriesViewerActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static void touch(View view, int action, float x) {
        // The event is placed at height 10 with the given x, timed at the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** Taps the right (forward) or left (back) half of the story. */
    private static void tap(View story, boolean right) {
        // Three quarters of the screen width lands on the right half and one quarter on the left,
        // whatever the display width.
        float x = story.getResources().getDisplayMetrics().widthPixels * (right ? 0.75f : 0.25f);
        touch(story, ACTION_DOWN, x);
        touch(story, ACTION_UP, x);
        TestSupport.idle(400);
    }

    /** The view showing the current story. */
    private static View shown(StoriesViewerActivity viewer) {
        // The viewer's container holds the current story's item; the first of the video, image or
        // text views found inside it is returned, or null.
        View item = ((ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0);
        for (int id : new int[]{R.id.video_status, R.id.image_status, R.id.text_status})
            if (item.findViewById(id) != null) return item.findViewById(id);
        return null;
    }

    @Test
    public void watchingTimesEachStoryTapsHoldsAndRecordsEachView() throws Exception {
        // Bob is created last and watches; Ann's four stories start with one for Cat only, so
        // Bob's viewing starts at her picture.
        String c = user("+15550203", "Cat"), a = user("+15550201", "Ann");
        String picture = Uri.fromFile(file("pic.png", 0, "status/" + a + "/pic.png")).toString();
        StatusModel image = story(picture, 3, "EVERYONE"), video = story(picture.replace("pic.png", "clip.mp4"), 2, "EVERYONE");
        image.setType("STATUS_IMAGE");
        video.setType("STATUS_VIDEO");
        video.setDuration(5000);
        post(a, story("for cat", 4, "ONLY", c), image, video, story("bye", 1, "EVERYONE"));
        String b = user("+15550202", "Bob");
        StoriesViewerActivity viewer = watch(main(), false);
        until(() -> viewer.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("Ann", text(viewer.getWindow().getDecorView(), R.id.toolbar_title));
        // the loaded picture counts as viewed, in its own slot of the owner's stories
        assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(b), Arrays.asList(), Arrays.asList()), views(a));
        View story = shown(viewer);
        // Touching at x = 10 and holding pauses the timer, so after 4 seconds the same picture is
        // still shown.
        touch(story, ACTION_DOWN, 10);
        TestSupport.idle(4000);
        assertSame(story, shown(viewer));
        touch(story, ACTION_UP, 10);
        tap(story, true);
        VideoView clip = (VideoView) shown(viewer);
        // The video is played through the app's proxy URL for its stored data.
        assertEquals(SoulApp.getProxy(viewer).getProxyUrl(video.getData()), shadowOf(clip).getVideoPath());
        tap(clip, false);
        assertTrue(shown(viewer) instanceof ImageView);
        until(() -> viewer.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // Back on the picture, after it reloads, 3 seconds of app time are enough to move on to
        // the video.
        TestSupport.idle(3000);
        clip = (VideoView) shown(viewer);
        // Robolectric plays no video, so rendering start is sent by hand to the VideoView's
        // private info listener; the clip's timer runs from then.
        ReflectionHelpers.<MediaPlayer.OnInfoListener>getField(clip, "mOnInfoListener")
                .onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        TestSupport.idle(4500);
        // After 4.5 seconds of a 5-second clip the video is still shown; one more second moves on
        // to "bye".
        assertSame(clip, shown(viewer));
        TestSupport.idle(1000);
        assertEquals("bye", ((TextView) shown(viewer)).getText().toString());
        TestSupport.idle(3200);
        assertTrue(viewer.isFinishing());
        // Slots 1 to 3 now list Bob, while the Cat-only story in slot 0 is left unseen and still
        // stored.
        assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(b), Arrays.asList(b), Arrays.asList(b)), views(a));
        assertEquals("for cat", read("status/" + a, StatusRowModel.class).getStatusModels().get(0).getData());
    }

    /** Letting go of a held video story plays on, and an empty slot in a row is passed over in its turn (finds 20, 38). */
    @Test
    public void heldVideoAndEmptySlotStillAdvance() throws Exception {
        String a = user("+15550201", "Ann");
        // Ann watches her own row: a 2-second clip, a slot that is removed below, and "bye".
        StatusModel video = story(Uri.fromFile(file("clip.mp4", 10, "status/" + a + "/clip.mp4")).toString(), 2, "EVERYONE");
        video.setType("STATUS_VIDEO");
        video.setDuration(2000);
        post(a, video, story("gone", 1, "EVERYONE"), story("bye", 1, "EVERYONE"));
        // Removing index 1 leaves a gap in the stored story list that the viewer must skip.
        db("status/" + a + "/statusModels/1").removeValue();
        StoriesViewerActivity viewer = watch(main(), true);
        VideoView clip = (VideoView) shown(viewer);
        ReflectionHelpers.<MediaPlayer.OnInfoListener>getField(clip, "mOnInfoListener")
                .onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        touch(clip, ACTION_DOWN, 10);
        // Holding for a second and letting go must resume the clip; 2.5 seconds later playback has
        // gone past the gap to "bye".
        TestSupport.idle(1000);
        touch(clip, ACTION_UP, 10);
        TestSupport.idle(2500);
        assertEquals("bye", ((TextView) shown(viewer)).getText().toString());
        TestSupport.idle(3200);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void replyToAStoryGoesToBothChatsAsAStoryCard() {
        // Ann posts and Bob, created last, replies from the viewer.
        String a = user("+15550201", "Ann");
        post(a, story("guess where", 1, "EVERYONE"));
        String b = user("+15550202", "Bob");
        StoriesViewerActivity viewer = watch(main(), false);
        viewer.findViewById(R.id.btn_reply).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.wrap_reply_input).getVisibility());
        ((TextView) viewer.findViewById(R.id.input_message)).setText("Paris?");
        // The record button sends the typed reply here.
        viewer.findViewById(R.id.record_button).performClick();
        TestSupport.idle(200);
        assertEquals(viewer.getString(R.string.txt_sending_reply), ShadowToast.getTextOfLatestToast());
        // The reply is stored under both chat paths, Bob's view of Ann and Ann's of Bob, and the
        // first message of each is checked.
        for (String chat : new String[]{b + "/" + a, a + "/" + b}) {
            ChatModel reply = snapshot("messages/" + chat).getChildren().iterator().next().getValue(ChatModel.class);
            assertEquals(Arrays.asList("Paris?", "guess where", b),
                    Arrays.asList(reply.getMessage(), reply.getStatusModel().getData(), reply.getUid()));
        }
    }

    @Test
    public void ownerSeesWhoViewedWhilePlaybackPauses() {
        // Ann is created last, so she watches her own story, seen by Bob and Cat.
        String b = user("+15550202", "Bob"), c = user("+15550203", "Cat");
        String a = user("+15550201", "Ann");
        StatusModel seen = story("seen", 1, "EVERYONE");
        seen.getViews().addAll(Arrays.asList(b, c));
        post(a, seen);
        StoriesViewerActivity viewer = watch(main(), true);
        // The reply button is hidden on one's own stories.
        assertEquals(View.GONE, viewer.findViewById(R.id.btn_reply).getVisibility());
        viewer.findViewById(R.id.btn_views).performClick();
        TestSupport.idle(300);
        ViewsBottomSheet sheet = (ViewsBottomSheet) viewer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ViewsBottomSheet).findFirst().get();
        assertEquals("Viewed by 2", text(sheet.getView(), R.id.no_of_views));
        RecyclerView viewers = sheet.getView().findViewById(R.id.recyclerView2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < viewers.getChildCount(); i++) names.add(text(viewers.getChildAt(i), R.id.textView));
        // Names are listed in the stored order of views.
        assertEquals(Arrays.asList("Bob", "Cat"), names);
        // With the views sheet open, 4 seconds pass without the viewer ending; once it is
        // dismissed, 3.2 seconds end it.
        TestSupport.idle(4000);
        assertFalse(viewer.isFinishing());
        sheet.dismiss();
        TestSupport.idle(3200);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerRowReusedShowsOnlyItsOwnViewer() throws Exception {
        String b = user("+15550202", "Bob"), c = user("+15550203", "Cat");
        // Bob and Cat get photos, but Cat's setting hides hers.
        db("users/" + b + "/photo").setValue(MainActivityTest.png("b.png").getPath());
        db("users/" + c + "/photo").setValue(MainActivityTest.png("c.png").getPath());
        db("user_settings/" + c + "/show_image_filter").setValue("NONE");
        String a = user("+15550201", "Ann");
        StatusModel seen = story("seen", 1, "EVERYONE");
        // "gone" is a viewer id with no user record, used to check that a reused row gets no other
        // viewer's data.
        seen.getViews().addAll(Arrays.asList(b, c, "gone"));
        post(a, seen);
        StoriesViewerActivity viewer = watch(main(), true);
        viewer.findViewById(R.id.btn_views).performClick();
        TestSupport.idle(300);
        RecyclerView viewers = viewer.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ViewsBottomSheet).findFirst().get().getView().findViewById(R.id.recyclerView2);
        // The first row holds Bob.
        RecyclerView.ViewHolder row = viewers.findViewHolderForAdapterPosition(0);
        ImageView photo = row.itemView.findViewById(R.id.circleImageView);
        assertEquals(-1, MainActivityTest.loadedResource(photo));
        RecyclerView.Adapter adapter = viewers.getAdapter();
        // Rebinding the same holder reuses the row for Cat, whose photo must be replaced by the
        // no-picture image.
        adapter.bindViewHolder(row, 1); // Cat hides her photo
        TestSupport.idle(500);
        assertEquals("Cat", text(row.itemView, R.id.textView));
        assertEquals(R.drawable.no_picture, MainActivityTest.shownResource(photo));
        // Binding Bob and then at once the unknown viewer means Bob's lookup can answer after the
        // row was reused.
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 2); // no record: Bob's late answer must not fill the row
        TestSupport.idle(500);
        assertEquals("loading ...", text(row.itemView, R.id.textView));
    }

    @Test
    public void myStoriesShowStateAndViewsAndDeleteRemovesTheFile() throws Exception {
        TestSupport.startWorkManager();
        String a = user("+15550201", "Ann");
        // The seen story has a stored picture file, which deleting it must remove.
        File file = file("pic.png", 0, "status/" + a + "/pic.png");
        StatusModel seen = story("seen", 2, "EVERYONE"), failed = story("failed", 1, "EVERYONE");
        seen.setStoragePath("status/" + a + "/pic.png");
        seen.getViews().addAll(Arrays.asList("x", "y"));
        // The newer story is left unfinished, so it shows as failed.
        failed.setCompleted(false);
        post(a, seen, failed);
        MainActivity main = main();
        feed(main).getView().findViewById(R.id.btn_options).performClick();
        MyStoriesActivity mine = start(MyStoriesActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = mine.findViewById(R.id.list_status);
        // The list puts the newer, failed story first and the seen story second with its two
        // views.
        assertEquals(mine.getString(R.string.txt_sending_failed), text(list.getChildAt(0), R.id.text_time));
        assertEquals(mine.getResources().getQuantityString(R.plurals.txt_num_views, 2, 2), text(list.getChildAt(1), R.id.text_views));
        // Deleting the seen story, once confirmed, leaves only "failed" in the database and one
        // row on screen.
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals(Arrays.asList("failed"), texts(read("status/" + a, StatusRowModel.class)));
        assertFalse(file.exists());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void storyPrivacyOnlyPicksUsersAndNewStoriesCarryIt() {
        // Ann is created last and is the user changing privacy; Cat is the only other user to
        // pick.
        String c = user("+15550203", "Cat");
        String a = user("+15550201", "Ann");
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        main.findViewById(R.id.btn_options).performClick();
        TestSupport.idle(100);
        // The menu opens in its own window, so the newest window is taken from the window
        // manager's private list and its first children are followed down to the ListView.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View menu = windows.get(windows.size() - 1);
        while (!(menu instanceof ListView)) menu = ((ViewGroup) menu).getChildAt(0);
        assertEquals(main.getString(R.string.txt_story_privacy), ((ListView) menu).getItemAtPosition(0).toString());
        ((ListView) menu).performItemClick(((ListView) menu).getChildAt(0), 0, 0);
        CustomPrivacySettingsActivity privacy = start(CustomPrivacySettingsActivity.class, shadowOf(main).getNextStartedActivity());
        privacy.findViewById(R.id.checkbox_only_share).performClick();
        Intent pick = shadowOf(privacy).getNextStartedActivity();
        UserSelectorActivity selector = start(UserSelectorActivity.class, pick);
        ((RecyclerView) selector.findViewById(R.id.list_users)).getChildAt(0).performClick();
        selector.findViewById(R.id.fab_done).performClick();
        // The selector's result is handed back to the privacy screen by hand.
        shadowOf(privacy).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        privacy.findViewById(R.id.fab_done).performClick();
        TestSupport.idle(100);
        assertEquals("ONLY", read("user_settings/" + a + "/show_status_filter", String.class));
        assertEquals(Arrays.asList(c), read("user_settings/" + a + "/show_status_list", List.class));
        // A story added with no filter takes the saved ONLY setting and its list of users.
        new StatusDatabase(main).addStatus(story("for cat", 0, null));
        TestSupport.idle(200);
        StatusModel posted = read("status/" + a, StatusRowModel.class).getStatusModels().get(0);
        assertEquals(Arrays.asList("ONLY", Arrays.asList(c)), Arrays.asList(posted.getFilterType(), posted.getFilterList()));
    }
}
