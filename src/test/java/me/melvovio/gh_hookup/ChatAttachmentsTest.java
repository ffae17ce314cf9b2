/*
 * Robolectric tests that drive the chat screen's attachment flows end to end: voice notes, gallery
 * and camera photos, video, documents, audio files, locations and contacts, plus failed, resent,
 * downloaded and cancelled transfers. setUp signs in two users and starts WorkManager, and each
 * test then opens MessageActivity, answers the attach menu's started activities with faked
 * results, and polls the stored messages under messages/<owner>/<peer> until the workers have
 * posted them. The helpers message, uploaded, sent and until carry that polling, row binds list
 * items on demand, and provide installs fake device content providers. Nested shadows replace the
 * microphone recorder and the PDF renderer for the tests that need them.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fxn.pix.Pix;
import com.schibstedspain.leku.LocationPickerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import me.melvovio.gh_hookup.services.workers.DownloadWorker;
import me.melvovio.gh_hookup.services.workers.UploadWorker;
import me.melvovio.gh_hookup.ui.views.SoulProgress;
import me.melvovio.gh_hookup.util.AudioRecorder;
import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.ContactModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.model.UserModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 26-31 and 35-37: attachments in a conversation of A (signed in) with B, sent, received and opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAttachmentsTest {

    /**
     * The Robolectric application serves as context, holder of the external and internal files
     * folders, and target of the permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * User ids returned by sign-in; a is signed in last, so the chat screen runs as a and b is the
     * peer.
     */
    private String a, b;

    /**
     * Order matters: the provider cache is cleared before anything resolves a content Uri,
     * WorkManager is started before any send enqueues a worker, and both profiles exist before a
     * chat is opened.
     */
    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders of the first app it served; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so access must be forced and get is called with null as
        // the instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Sends enqueue upload workers, so WorkManager must be ready before any test sends a file.
        TestSupport.startWorkManager();
        // Granting these up front lets the recorder, pickers and contact reads pass their
        // permission checks without a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS);
        // b is signed in first and a second, so a stays the current user;
        // receivedMediaDownloadAndOpen signs b's number in again to switch sides.
        b = TestSupport.signIn("+15550302");
        a = TestSupport.signIn("+15550301");
        // Each user gets a profile record under users/<id> with the typing state TYPING_NONE.
        TestSupport.write("users/" + a, new UserModel(a, "Alice", "", "", "", "TYPING_NONE", 0));
        TestSupport.write("users/" + b, new UserModel(b, "Bob", "", "", "", "TYPING_NONE", 0));
    }

    /**
     * Builds MessageActivity with the peer id as DATA_USER_ID, runs it through create, start and
     * resume, then idles a second so stored messages reach the list.
     */
    private MessageActivity open(String peer) {
        Intent intent = new Intent(app, MessageActivity.class).putExtra("DATA_USER_ID", peer);
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        TestSupport.idle(1000);
        return activity;
    }

    /** The last message of the conversation on the owner's side (push ids sort by time). */
    private static Map<?, ?> message(String owner, String peer) {
        // The stored value maps push ids to messages; a conversation that was never written reads
        // back as null, and so does this method.
        Map<String, ?> all = (Map<String, ?>) TestSupport.read("messages/" + owner + "/" + peer);
        // A TreeMap orders keys as strings, and push ids sort by time, so its last entry is the
        // newest message.
        return all == null ? null : (Map<?, ?>) new TreeMap<>(all).lastEntry().getValue();
    }

    /** Lets the workers run until the last message's file is uploaded; its file model. */
    private static Map<?, ?> uploaded(String owner, String peer) {
        // A one-element array lets the lambda record the last file model it saw, since lambdas can
        // only capture effectively final locals.
        Map<?, ?>[] file = new Map<?, ?>[1];
        until(() -> {
            Map<?, ?> m = message(owner, peer);
            file[0] = m == null ? null : (Map<?, ?>) m.get("fileModel");
            // Numbers read back from the database are compared as Long, so the check passes only
            // once completed holds the long value 1.
            return file[0] != null && Long.valueOf(1).equals(file[0].get("completed"));
        });
        return file[0];
    }

    /** Sends a file from A and waits until it is uploaded (its message is the last once the worker has posted it). */
    private Map<?, ?> sent(File file, String type) {
        // The newest message before sending is remembered so the wait below can tell the new
        // message apart from an older one.
        Map<?, ?> before = message(b, a);
        new MessageDatabase(app).sendFile(b, file, type, null);
        until(() -> {
            Map<?, ?> last = message(b, a);
            // Done when a newest message exists and either there was none before or its id differs
            // from the remembered one.
            return last != null && (before == null || !before.get("id").equals(last.get("id")));
        });
        // Only then does it wait for the new file model to be marked completed.
        return uploaded(b, a);
    }

    /** Runs the app until done, giving the workers' threads real time (up to some 30 s). */
    private static void until(BooleanSupplier done) {
        // The condition is checked before each round, for at most 300 checks; each round idles the
        // app's loopers and sleeps 100 ms of real time so worker threads progress, about 30 s in
        // all.
        boolean met = false;
        for (int i = 0; i < 300 && !(met = done.getAsBoolean()); i++) {
            TestSupport.idle(100);
            LockSupport.parkNanos(100_000_000);
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(met);
    }

    private List<WorkInfo> works(String tag) {
        try {
            // Blocks on the future of work infos carrying this tag; the checked exceptions are
            // wrapped so callers, lambdas included, need not declare them.
            return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the item view at an adapter position, binding it first if it is off screen.
     */
    private static View row(MessageActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.list);
        // RecyclerView only has holders for laid-out items, so an absent one is scrolled to and
        // the app idled to let layout bind it.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            TestSupport.idle(100);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }


    private static void touch(View view, int action) {
        touch(view, action, 10);
    }

    /**
     * Sends one synthetic event at (x, 10) with equal down and event times; the record button
     * reads x to detect a slide, as the -2000 in voiceNote shows.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    /** Opens the attach menu and picks an entry (1 documents, 2 camera, 3 gallery, 4 audio, 5 location, 6 contact). */
    private static Intent attach(MessageActivity chat, int index) {
        // The attach button shows a popup window; its content view's children are the menu
        // entries, so index 3 clicks the third child.
        chat.findViewById(R.id.btn_attach_file).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(index - 1).performClick();
        TestSupport.idle(100);
        // Returns the intent the chat started for a result; tests pass it back to receiveResult so
        // the result reaches the matching request.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }


    /**
     * Writes raw bytes to a file in the app's external files folder, standing in for any file on
     * the device.
     */
    private File file(String name, byte[] content) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** A picture as a camera or gallery gives it. */
    private File picture(String name, int width, int height) throws Exception {
        // A solid-colour bitmap of the given size, so the encoded file is a valid image of known
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The name's extension picks the format: .png writes PNG, anything else JPEG at
            // quality 100.
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** A content provider of the device (media store, contacts) answering every query from rows. */
    private static void provide(String authority, Function<Uri, Cursor> rows) {
        // Every query returns rows.apply(uri) whatever its projection, selection or order;
        // inserts, updates and deletes change nothing.
        ContentProvider provider = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return rows.apply(uri); }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        // attachInfo gives the provider its context and authority, and registering it with the
        // shadow resolver routes that authority's queries to it.
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }

    @Test
    public void voiceNote() throws Exception {
        MessageActivity chat = open(b);
        View record = chat.findViewById(R.id.record_button);
        // A press held only 300 ms is rejected as too short and sends nothing.
        touch(record, MotionEvent.ACTION_DOWN);
        TestSupport.idle(300);
        touch(record, MotionEvent.ACTION_UP);
        TestSupport.idle(300);
        assertEquals("Too short", ShadowToast.getTextOfLatestToast());
        assertNull(message(a, b));
        // Slide to cancel: the recorder stops and its file goes; nothing is sent.
        Field recorder = MessageActivity.class.getDeclaredField("audioRecorder");
        recorder.setAccessible(true);
        touch(record, MotionEvent.ACTION_DOWN);
        AudioRecorder cancelled = (AudioRecorder) recorder.get(chat);
        File partial = cancelled.getLastRecording();
        // Gives the partial recording content, so its deletion on cancel can be observed.
        Files.write(partial.toPath(), new byte[3000]);
        // Holding 1500 ms passes the too-short threshold, so only the slide cancels this
        // recording.
        TestSupport.idle(1500);
        // A move far to the left of the button counts as sliding to cancel.
        touch(record, MotionEvent.ACTION_MOVE, -2000);
        touch(record, MotionEvent.ACTION_UP);
        TestSupport.idle(1000);
        // Cancelling drops the activity's recorder, stops it and deletes its file.
        assertNull(recorder.get(chat));
        assertFalse((Boolean) ReflectionHelpers.getField(cancelled, "isRecording"));
        assertFalse(partial.exists());
        assertNull(message(a, b));
        assertEquals(View.GONE, chat.findViewById(R.id.record_view).getVisibility());
        // A new press brings the recording panel back.
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.record_view).getVisibility());
        // The microphone: what the recorder would write.
        Files.write(((AudioRecorder) recorder.get(chat)).getLastRecording().toPath(), new byte[3000]);
        // Held 1500 ms and released without a slide, the recording is sent and uploaded as a voice
        // note.
        TestSupport.idle(1500);
        touch(record, MotionEvent.ACTION_UP);
        Map<?, ?> file = uploaded(b, a);
        assertEquals("SOUL_FILE_TYPE_VOICE", file.get("type"));
        assertTrue(((String) file.get("storagePath")).startsWith("messages/SOUL_FILE_TYPE_VOICE/"));
        // The url is a file URI to the stored copy; its 3000 bytes equal what was written.
        assertEquals(3000, new File(URI.create((String) file.get("url"))).length());
        assertEquals(View.GONE, chat.findViewById(R.id.record_view).getVisibility());
    }

    /** A microphone that another app holds: the recorder fails to start. */
    @Implements(android.media.MediaRecorder.class)
    public static class BusyMicrophone extends org.robolectric.shadows.ShadowMediaRecorder {
        @Implementation
        protected void start() {
            throw new IllegalStateException("microphone busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneSendsNoVoiceNote() {
        MessageActivity chat = open(b);
        View record = chat.findViewById(R.id.record_button);
        touch(record, MotionEvent.ACTION_DOWN);
        TestSupport.idle(1500);
        touch(record, MotionEvent.ACTION_UP);
        TestSupport.idle(1000);
        assertTrue(works(UploadWorker.class.getName()).isEmpty());
        assertEquals(View.GONE, chat.findViewById(R.id.record_view).getVisibility());
    }

    @Test
    public void photoFromGalleryEditedWithCaption() throws Exception {
        // 2000 px wide so the upload's scaling to at most 1280 px can be checked.
        File photo = picture("cat.png", 2000, 1500);
        MessageActivity chat = open(b);
        // Entry 3 is the gallery, which asks for content with ACTION_GET_CONTENT.
        Intent pick = attach(chat, 3);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked file goes first to MediaHandlerActivity, the editor, started for a result.
        Intent handle = shadowOf(chat).getNextStartedActivityForResult().intent;
        MediaHandlerActivity editor = Robolectric.buildActivity(MediaHandlerActivity.class, handle).setup().get();
        TestSupport.idle(500);
        ((EditText) editor.findViewById(R.id.input_caption)).setText("A cat");
        ViewGroup image = editor.findViewById(R.id.media_item_image);
        // Layers are counted before editing, so the text lands at index layers and the emoji at
        // layers + 1.
        int layers = image.getChildCount();
        editor.findViewById(R.id.btn_text).performClick();
        TestSupport.idle(200);
        View text = editor.getSupportFragmentManager().findFragmentByTag("TextEditorDialogFragment").requireView();
        ((EditText) text.findViewById(R.id.add_text_edit_text)).setText("Hello");
        text.findViewById(R.id.add_text_done_tv).performClick();
        editor.findViewById(R.id.btn_smiley).performClick();
        TestSupport.idle(200);
        DialogFragment emojis = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("emoji_dialog");
        ((RecyclerView) emojis.requireDialog().findViewById(R.id.list_emoji)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idle(200);
        assertEquals("Hello", ((TextView) image.getChildAt(layers)).getText().toString());
        assertEquals("\uD83D\uDE00", ((TextView) image.getChildAt(layers + 1)).getText().toString());
        // Undo removes the newest layer, the emoji, leaving layers + 1 children.
        editor.findViewById(R.id.btn_undo).performClick();
        assertEquals(layers + 1, image.getChildCount());
        // Brush mode shows the brush toolbar and hides the text button.
        editor.findViewById(R.id.btn_brush).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.toolbar_brush).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.btn_text).getVisibility());
        editor.findViewById(R.id.btn_brush_color).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.color_slider).getVisibility());
        // A down and up on the image's second child while brush mode is on, before switching to
        // the eraser, which hides the colour slider.
        touch(image.getChildAt(1), MotionEvent.ACTION_DOWN);
        touch(image.getChildAt(1), MotionEvent.ACTION_UP);
        editor.findViewById(R.id.btn_brush_eraser).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.color_slider).getVisibility());
        editor.findViewById(R.id.fab_send).performClick();
        // Sending finishes the editor asynchronously, so the test waits on isFinishing.
        until(editor::isFinishing);
        Intent edited = shadowOf(editor).getResultIntent();
        assertEquals(Collections.singletonList("A cat"), edited.getStringArrayListExtra("DATA_MEDIA_CAPTION"));
        // The edited result is a new file, not the picked one, and the caption travels in a
        // parallel list.
        assertFalse(photo.getPath().equals(edited.getStringArrayListExtra("DATA_MEDIA_LIST").get(0)));
        // The editor's result is handed back to the chat under the intent that started it, which
        // then uploads the edited image.
        shadowOf(chat).receiveResult(handle, Activity.RESULT_OK, edited);
        Map<?, ?> file = uploaded(b, a);
        assertEquals("SOUL_FILE_TYPE_IMAGE", file.get("type"));
        assertEquals("A cat", message(b, a).get("message"));
        // Image thumbnails are stored inline as WebP data URIs.
        assertTrue(((String) file.get("thumbnail")).startsWith("data:image/webp;base64,"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded, enough to check the stored image's width.
        BitmapFactory.decodeFile(URI.create((String) file.get("url")).getPath(), bounds);
        // The 2000 px source must come out at most 1280 px wide and not empty.
        assertTrue(bounds.outWidth <= 1280 && bounds.outWidth > 0);
    }

    @Test
    public void cameraPhotosGoToEditor() throws Exception {
        MessageActivity chat = open(b);
        Intent pick = attach(chat, 2);
        // Entry 2 starts the camera screen, which in turn starts the system camera with
        // ACTION_IMAGE_CAPTURE.
        Activity camera = Robolectric.buildActivity(Pix.class, pick).setup().get();
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera app writes the photo, then is left with back.
        try (OutputStream out = app.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(picture("shot.jpg", 300, 200).toPath()));
        }
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, null);
        // The camera screen's next started activity is answered with RESULT_CANCELED, as when the
        // user presses back.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The camera screen's own result is passed to the chat as the answer to the attach
        // request.
        shadowOf(chat).receiveResult(pick, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent handle = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaHandlerActivity.class.getName(), handle.getComponent().getClassName());
        assertEquals(1, handle.getStringArrayListExtra("DATA_MEDIA_LIST").size());
        // One captured photo goes to the editor with a maximum length of 30000.
        assertEquals(30000, handle.getIntExtra("DATA_MEDIA_MAX_LENGTH", 0));
    }

    @Test
    public void videoTrimmedAndUploadedWithThumbnail() throws Exception {
        File video = file("clip.mp4", new byte[5000]);
        // The shadow media classes look up canned data by source, so a 40000 ms duration and a
        // frame at time 1 are registered for this file.
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(video));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(40000, 0));
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        MessageActivity chat = open(b);
        Intent pick = attach(chat, 3);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Intent handle = shadowOf(chat).getNextStartedActivityForResult().intent;
        MediaHandlerActivity editor = Robolectric.buildActivity(MediaHandlerActivity.class, handle).setup().get();
        TestSupport.idle(500);
        ViewGroup trimmer = editor.findViewById(R.id.media_item_video);
        // The player finds the video 40 s long; 30 s are kept.
        shadowOf(TestSupport.find(trimmer, VideoView.class)).getOnPreparedListener().onPrepared(MediaPlayer.create(app, Uri.fromFile(video)));
        // The trimmer's third child shows the kept range; a 40 s clip is cut to its first 30 s.
        assertEquals("00:00 \u2013 00:30", ((TextView) trimmer.getChildAt(2)).getText().toString());
        // The transcoder needs the device's codecs: the handler's result is given as it comes back.
        shadowOf(chat).receiveResult(handle, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("DATA_MEDIA_LIST", new ArrayList<>(Collections.singletonList(video.getPath())))
                .putStringArrayListExtra("DATA_MEDIA_CAPTION", new ArrayList<>(Collections.singletonList(""))));
        Map<?, ?> file = uploaded(b, a);
        assertEquals("SOUL_FILE_TYPE_VIDEO", file.get("type"));
        assertTrue(((String) file.get("thumbnail")).startsWith("data:image/webp;base64,"));
    }

    /** Stands in for the device's PDF engine, which the host lacks: one blank 200 x 300 page. */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * The real renderer instance, handed to each page it opens.
         */
        @RealObject private PdfRenderer renderer;

        /**
         * The constructor reads nothing, so any bytes open as a document.
         */
        @Implementation protected void __constructor__(ParcelFileDescriptor input) { }
        @Implementation protected int getPageCount() { return 1; }
        @Implementation protected void close() { }

        /**
         * Builds a real Page through its constructor, which ShadowPdfPage turns into a no-op.
         */
        @Implementation protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPdfPage {
        @Implementation protected void __constructor__(PdfRenderer renderer, int index) { }
        @Implementation protected int getWidth() { return 200; }
        @Implementation protected int getHeight() { return 300; }
        /**
         * Rendering leaves the bitmap as it is, so the thumbnail comes from a blank page.
         */
        @Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) { }
        @Implementation protected void close() { }
    }

    @Test
    @Config(shadows = {ShadowPdfRenderer.class, ShadowPdfPage.class})
    public void documentWithPdfThumbnail() throws Exception {
        // Minimal PDF bytes; the shadows above render it, not the file's content.
        File pdf = file("report.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
        MessageActivity chat = open(b);
        Intent chooser = attach(chat, 1);
        // Entry 1 opens a chooser whose EXTRA_INTENT is the GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The system picker answers with content.
        Uri picked = FileProvider.getUriForFile(app, app.getPackageName() + ".provider", pdf);
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Map<?, ?> file = uploaded(b, a);
        assertEquals("SOUL_FILE_TYPE_DOCUMENT", file.get("type"));
        assertEquals("report.pdf", file.get("name"));
        // The recorded size equals the picked file's length in bytes.
        assertEquals(pdf.length(), ((Number) file.get("size")).longValue());
        assertTrue(((String) file.get("thumbnail")).startsWith("data:image/webp;base64,"));
        TestSupport.idle(500);
        // The document bubble shows the extension taken from the name, pdf for report.pdf.
        assertEquals("pdf", text(row(chat, 0), R.id.text_message_extension));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.image_thumbnail).getVisibility());
    }

    @Test
    public void audioFilesFromPicker() throws Exception {
        File song = file("song.mp3", new byte[2000]), rain = file("rain.mp3", new byte[1000]);
        // Any media store query gets these three rows in this order.
        provide("media", uri -> {
            MatrixCursor rows = new MatrixCursor(new String[]{"_data", "title", "artist", "album_id", "duration", "_size"});
            // A duration of 125000 ms is 125 s, shown as 2:05.
            rows.addRow(new Object[]{song.getPath(), "Song", "Band", 1, 125000, 2000});
            rows.addRow(new Object[]{rain.getPath(), "Rain", "Nature", 2, 60000, 1000});
            rows.addRow(new Object[]{song.getPath(), null, null, 3, 1000, 10}); // no title or artist: no match
            return rows;
        });
        MessageActivity chat = open(b);
        Intent pick = attach(chat, 4);
        AudioPickerActivity picker = Robolectric.buildActivity(AudioPickerActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.list_users);
        assertEquals("2:05", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.item_duration));
        shadowOf(picker).clickMenuItem(R.id.action_search);
        // The query natu matches only the second row's artist, so the other two rows are hidden.
        TestSupport.find(picker.findViewById(R.id.search_view), EditText.class).setText("natu");
        // Waits for the search filter to apply before checking visibility.
        TestSupport.idle(700);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(2).itemView.getVisibility());
        // Selects the visible row, rain.mp3, before confirming.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.findViewById(R.id.fab_done).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Map<?, ?> file = uploaded(b, a);
        assertEquals("SOUL_FILE_TYPE_AUDIO", file.get("type"));
        assertEquals("rain.mp3", file.get("name"));
        // The same file again: the stored object is used, not uploaded anew.
        assertEquals(file.get("storagePath"), sent(rain, "SOUL_FILE_TYPE_AUDIO").get("storagePath"));
        // Only one object sits in the audio storage folder, so the second send stored nothing new.
        assertEquals(1, new File(app.getFilesDir(), "storage/messages/SOUL_FILE_TYPE_AUDIO").list().length);
    }

    @Test
    public void locationSharedAndOpenedInMaps() {
        MessageActivity chat = open(b);
        Intent pick = attach(chat, 5);
        Activity picker = Robolectric.buildActivity(LocationPickerActivity.class, pick).setup().get();
        // The picker's form is the content view's first child: latitude at 0, longitude at 1 and
        // the confirm button at 3.
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("48.8584");
        ((EditText) form.getChildAt(1)).setText("2.2945");
        form.getChildAt(3).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestSupport.idle(500);
        // Longitude is stored in mapModel and compared within 1e-4.
        assertEquals(2.2945, ((Number) ((Map<?, ?>) message(b, a).get("mapModel")).get("longitude")).doubleValue(), 1e-4);
        // The bubble shows both coordinates with six decimals.
        assertEquals("48.858400, 2.294500", text(row(chat, 0), R.id.text_coordinates));
        // Map images are fetched from a localhost base URL in this setup.
        assertTrue(FileUtil.getMapImage(app, 48.8584, 2.2945).startsWith("http://localhost"));
        // Tapping the bubble starts a VIEW intent whose Uri names the location.
        row(chat, 0).findViewById(R.id.message_body).performClick();
        Intent maps = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString().contains("loc:48.858"));
        // The map row's holder reused for a text message: a tap no longer opens the map.
        new MessageDatabase(app).sendMessage(b, "Hi", null);
        TestSupport.idle(500);
        RecyclerView list = chat.findViewById(R.id.list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(holder, 1);
        // Earlier started activities are cleared, so a null next one shows the tap started
        // nothing.
        shadowOf(chat).clearNextStartedActivities();
        holder.itemView.findViewById(R.id.message_body).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void contactSharedAndViewed() throws Exception {
        byte[] photo = Files.readAllBytes(picture("carol.png", 40, 40).toPath());
        // Paths ending in /photo give photo bytes in data15; /data/ paths give one data1 value, a
        // phone for phones paths and an email otherwise; any other path gives one contact row,
        // with a photo Uri only for id 7.
        provide("com.android.contacts", uri -> {
            String path = uri.getPath(), id = uri.getLastPathSegment();
            MatrixCursor rows = new MatrixCursor(path.endsWith("/photo") ? new String[]{"data15"}
                    : path.startsWith("/data/") ? new String[]{"data1"} : new String[]{"_id", "display_name", "photo_uri"});
            if (path.endsWith("/photo")) rows.addRow(new Object[]{photo});
            else if (path.startsWith("/data/")) rows.addRow(new Object[]{path.contains("phones") ? "+15550199" : "carol@example.com"});
            else rows.addRow(new Object[]{id, id.equals("7") ? "Carol" : "Dave", id.equals("7") ? uri + "/photo" : null});
            return rows;
        });
        MessageActivity chat = open(b);
        // Id 8 is shared first and 7 second, so row 0 holds the contact without a photo and row 1
        // the one with it.
        for (String id : new String[]{"8", "7"}) {
            Intent pick = attach(chat, 6);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id)));
            TestSupport.idle(500);
        }
        assertEquals("Carol", ((Map<?, ?>) message(b, a).get("contactModel")).get("name"));
        assertEquals("Dave", text(row(chat, 0), R.id.text_contact_name));
        // The contact without a photo still gets an image in its bubble.
        assertNotNull(((ImageView) row(chat, 0).findViewById(R.id.image_contact)).getDrawable());
        // Tapping the second contact opens the contact viewer with the started intent.
        row(chat, 1).findViewById(R.id.message_body).performClick();
        Activity viewer = Robolectric.buildActivity(ContactViewerActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        TestSupport.idle(500);
        assertEquals("Carol", text(viewer.findViewById(android.R.id.content), R.id.txt_name));
        assertTrue(((ImageView) viewer.findViewById(R.id.image_user)).getDrawable() instanceof BitmapDrawable);
        ViewGroup info = viewer.findViewById(R.id.list_info);
        ((ViewGroup) info.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("tel:+15550199", shadowOf(viewer).getNextStartedActivity().getDataString());
        ((ViewGroup) info.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("smsto:+15550199", shadowOf(viewer).getNextStartedActivity().getDataString());
        ((ViewGroup) info.getChildAt(1)).getChildAt(1).performClick();
        assertEquals("mailto:carol@example.com", shadowOf(viewer).getNextStartedActivity().getDataString());
        viewer.findViewById(R.id.btn_add).performClick();
        Intent add = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.getAction());
        assertEquals("Carol", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The add-contact intent carries the name and two data rows, the phone and the email.
        assertEquals(2, add.getParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA).size());
    }

    @Test
    public void contactWithBadPhotoShowsDefaultPicture() {
        // The photo field is not base64, so decoding it cannot yield a bitmap.
        ContactModel contact = new ContactModel("9", "Eve", "not base64!", new ArrayList<>(), new ArrayList<>());
        ChatModel message = new ChatModel(b, a, contact, null);
        message.setId("m1");
        // Written straight into a's side of the conversation, with no sending involved.
        TestSupport.write("messages/" + a + "/" + b + "/m1", message);
        MessageActivity chat = open(b);
        assertEquals("Eve", text(row(chat, 0), R.id.text_contact_name));
        // The bubble falls back to the no_picture drawable.
        assertEquals(R.drawable.no_picture, MainActivityTest.shownResource(row(chat, 0).findViewById(R.id.image_contact)));
    }

    @Test
    public void failedUploadResendOrDelete() throws Exception {
        // Uploads that died with the app: pending on both sides, no worker left.
        for (String name : new String[]{"lost.png", "gone.png"}) {
            File file = picture(name, 200, 100);
            MessageDatabase messages = new MessageDatabase(app);
            // The first four letters of each name, lost or gone, become the message id; no worker
            // is enqueued.
            messages.send(b, name.substring(0, 4), messages.createFileModel(b, new FileModel("SOUL_FILE_TYPE_IMAGE", file.getPath(), name, file.length()), null));
        }
        MessageActivity chat = open(b);
        // Opening the chat marks the stranded upload as errored on a's side, and b's side holds
        // nothing.
        assertEquals(true, TestSupport.read("messages/" + a + "/" + b + "/lost/error"));
        assertNull(TestSupport.read("messages/" + b + "/" + a));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.message_error).getVisibility());
        // Ids sort as strings, so gone is row 0 and lost row 1; after deleting gone, lost moves to
        // row 0.
        row(chat, 0).findViewById(R.id.image_message).performClick();
        TestSupport.pickPopupItem(R.id.action_delete);
        assertNull(TestSupport.read("messages/" + a + "/" + b + "/gone"));
        row(chat, 0).findViewById(R.id.image_message).performClick();
        TestSupport.pickPopupItem(R.id.action_resend);
        // Resending uploads the file under the same id and clears the error flag.
        assertEquals("lost.png", uploaded(b, a).get("name"));
        assertEquals(false, message(a, b).get("error"));
        assertEquals("lost", message(b, a).get("id"));
    }

    @Test
    public void uploadFailures() throws Exception {
        // Bytes that are not an image, sent as one, end in a toast naming the type.
        new MessageDatabase(app).sendFile(b, file("broken.jpg", "not a picture".getBytes()), "SOUL_FILE_TYPE_IMAGE", null);
        until(() -> "Invalid SOUL_FILE_TYPE_IMAGE found".equals(ShadowToast.getTextOfLatestToast()));
        // Storage cannot be written (a file stands where its folder would be): the message goes, the upload is retried.
        Files.write(new File(app.getFilesDir(), "storage").toPath(), new byte[1]);
        new MessageDatabase(app).sendFile(b, picture("later.jpg", 300, 200), "SOUL_FILE_TYPE_IMAGE", null);
        // Waits until the upload has run once and is enqueued again, meaning WorkManager will
        // retry it.
        until(() -> works(UploadWorker.class.getName()).stream().anyMatch(w -> w.getRunAttemptCount() == 1 && w.getState() == WorkInfo.State.ENQUEUED));
        // The newest message on both sides is still the broken.jpg one.
        assertEquals("broken.jpg", ((Map<?, ?>) message(a, b).get("fileModel")).get("name"));
        assertEquals("broken.jpg", ((Map<?, ?>) message(b, a).get("fileModel")).get("name"));
    }

    @Test
    public void uploadProgressShownInBubble() {
        ChatModel incoming = new ChatModel(b, a, new FileModel("SOUL_FILE_TYPE_VIDEO", "/sdcard/x.mp4", "x.mp4", 5000), null);
        incoming.setId("m1");
        // An incoming file bubble shows the stored progress value, 40.
        incoming.setProgress(40);
        TestSupport.write("messages/" + a + "/" + b + "/m1", incoming);
        MessageActivity chat = open(b);
        assertEquals(40, ((SoulProgress) row(chat, 0).findViewById(R.id.message_progress)).getProgress(), 0);
        // Writing the progress field alone updates the shown bar to 75.
        TestSupport.write("messages/" + a + "/" + b + "/m1/progress", 75);
        assertEquals(75, ((SoulProgress) row(chat, 0).findViewById(R.id.message_progress)).getProgress(), 0);
        // Extension checks ignore case: CLIP.MP4 counts as video.
        assertTrue(FileUtil.isVideoFile("CLIP.MP4") && FileUtil.isImageFile("a.jpeg") && !FileUtil.isVideoFile("a.pdf"));
    }

    @Test
    public void receivedMediaDownloadAndOpen() throws Exception {
        // a sends three files; in list order they are voice at 0, video at 1 and the document at
        // 2.
        Map<?, ?> voice = sent(file("note.3gp", new byte[4000]), "SOUL_FILE_TYPE_VOICE");
        sent(file("clip.mp4", new byte[6000]), "SOUL_FILE_TYPE_VIDEO");
        sent(file("notes.txt", "Some notes".getBytes()), "SOUL_FILE_TYPE_DOCUMENT");
        // Signing b's number in again makes b the current user, so opening the chat with a shows
        // these as received.
        TestSupport.signIn("+15550302");
        MessageActivity chat = open(a);
        // The voice note downloads by itself, then plays inline.
        until(() -> row(chat, 0).findViewById(R.id.btn_message_play).getVisibility() == View.VISIBLE);
        // The downloaded voice note's local path derives from its url and name.
        File local = FileUtil.getAudioRecordingLocation(app, (String) voice.get("url"), "note.3gp");
        assertEquals(4000, local.length());
        // A 3000 ms duration is registered for the local file so playback can start and show
        // pause.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(local)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(chat, 0).findViewById(R.id.btn_message_play).performClick();
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.btn_message_pause).getVisibility());
        // The video downloads on a tap and opens in a player.
        row(chat, 1).findViewById(R.id.image_message).performClick();
        until(() -> row(chat, 1).findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        row(chat, 1).findViewById(R.id.btn_play).performClick();
        // The video opens through a chooser wrapping a VIEW intent with a content Uri and its MIME
        // type.
        Intent player = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", player.getType());
        assertEquals("content", player.getData().getScheme());
        // The document too, in a viewer.
        row(chat, 2).findViewById(R.id.btn_message_download).performClick();
        // The download is done once both the button and the progress bar are gone.
        until(() -> row(chat, 2).findViewById(R.id.btn_message_download).getVisibility() == View.GONE
                && row(chat, 2).findViewById(R.id.message_progress_bar).getVisibility() == View.GONE);
        ((ViewGroup) row(chat, 2).findViewById(R.id.message_body)).getChildAt(0).performClick();
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals("text/plain", viewer.getType());
        // The viewer's content Uri reads back the original text.
        assertEquals("Some notes", new String(IOUtils.toByteArray(app.getContentResolver().openInputStream(viewer.getData()))));
    }

    @Test
    public void downloadShowsProgressAndCancels() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.jpg", exchange -> {
            // Announces 200000 bytes but sends 100000, half, then blocks on the latch, so progress
            // stays at 50.
            exchange.sendResponseHeaders(200, 200000);
            exchange.getResponseBody().write(new byte[100000]);
            exchange.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        // A pool lets the blocked handler hold its thread while others are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            FileModel big = new FileModel("SOUL_FILE_TYPE_IMAGE", "http://127.0.0.1:" + server.getAddress().getPort() + "/big.jpg", "big.jpg", 200000);
            // completed set to 1 marks the file as fully uploaded, so the receiver may download
            // it.
            big.setCompleted(1);
            ChatModel incoming = new ChatModel(b, a, big, null);
            incoming.setId("m1");
            TestSupport.write("messages/" + a + "/" + b + "/m1", incoming);
            MessageActivity chat = open(b);
            SoulProgress progress = row(chat, 0).findViewById(R.id.message_progress);
            // The first tap starts the download; the second, once at 50, cancels it.
            progress.performClick();
            until(() -> progress.getProgress() == 50);
            progress.performClick();
            // Cancelling rebinds the row, so a different progress view appears.
            until(() -> row(chat, 0).findViewById(R.id.message_progress) != progress);
            // The download work is tagged with file_ and the message id, and it ends cancelled
            // with no local file kept.
            assertEquals(WorkInfo.State.CANCELLED, works("file_m1").get(0).getState());
            assertFalse(FileUtil.getImageFileLocation(app, big.getUrl(), "big.jpg").exists());
        } finally {
            // Releasing the latch lets the blocked handler return before the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void downloadThatCannotBeSavedFails() throws Exception {
        // A file stands where the target's folder would be: the copy out of the cache fails.
        File target = new File(file("blocker", new byte[1]), "notes.txt");
        // The worker is enqueued directly, reading from a file Uri and writing to the blocked
        // path.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("save").setInputData(new Data.Builder()
                .putString("KEY_DOWNLOAD_URL", Uri.fromFile(file("notes.txt", "Some notes".getBytes())).toString())
                .putString("KEY_FILE_PATH", target.getPath()).build()).build());
        until(() -> !works("save").isEmpty() && works("save").get(0).getState().isFinished());
        // The failed copy ends the work as FAILED.
        assertEquals(WorkInfo.State.FAILED, works("save").get(0).getState());
    }

    @Test
    public void imageGallery() throws Exception {
        // Both images are sent from a's side and end as rows 0 and 1.
        Map<?, ?> one = sent(picture("one.jpg", 300, 200), "SOUL_FILE_TYPE_IMAGE"), two = sent(picture("two.jpg", 300, 200), "SOUL_FILE_TYPE_IMAGE");
        MessageActivity chat = open(b);
        // Tapping each progress view downloads that image; the wait ends when its local file
        // exists.
        row(chat, 0).findViewById(R.id.message_progress).performClick();
        until(FileUtil.getImageFileLocation(app, (String) one.get("url"), "one.jpg")::exists);
        row(chat, 1).findViewById(R.id.message_progress).performClick();
        until(FileUtil.getImageFileLocation(app, (String) two.get("url"), "two.jpg")::exists);
        TestSupport.idle(500);
        // Tapping the second image opens the viewer dialog, which names the sender You for own
        // messages.
        row(chat, 1).findViewById(R.id.image_message).performClick();
        TestSupport.idle(1000);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertEquals("You", text(viewer.getWindow().getDecorView(), R.id.text_username));
        viewer.findViewById(R.id.btn_more).performClick();
        TestSupport.pickPopupItem(R.id.action_forward);
        // Forward starts a request for ACTION_MEDIA_FORWARD.
        assertEquals("ACTION_MEDIA_FORWARD", shadowOf(chat).getNextStartedActivityForResult().intent.getAction());
        viewer.findViewById(R.id.btn_more).performClick();
        TestSupport.pickPopupItem(R.id.action_share);
        // Share goes through a chooser wrapping ACTION_SEND with a content Uri stream.
        Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        viewer.findViewById(R.id.btn_more).performClick();
        TestSupport.pickPopupItem(R.id.action_delete);
        // Delete removes the shown image, leaving one message on a's side.
        assertEquals(1, ((Map<?, ?>) TestSupport.read("messages/" + a + "/" + b)).size());
        viewer.findViewById(R.id.btn_more).performClick();
        // Go to message closes the viewer.
        TestSupport.pickPopupItem(R.id.action_goto);
        assertFalse(viewer.isShowing());
    }
}
