/*
 * Runs the splash screen against a local HTTP server that serves a chosen update description and a
 * 4096-byte package, then checks each outcome. The outcomes are an offered update that is
 * downloaded and handed to the installer, a blocking maintenance message, a message that lets the
 * app go on to sign-in, and no newer version. Each test must call splash first because it starts
 * the server, and the After method stops it so the next test can bind the same port. A separate
 * test checks the version comparison directly on Update.
 */
package me.melvovio.gh_hookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.melvovio.gh_hookup.util.model.Update;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.UpdateServer;

/** The update and maintenance check at start, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Serves the update description and a 4 KB update file, and starts the app at the splash. */
    private Activity splash(String description) throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        Files.write(new File(folder, "update.json").toPath(), description.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "soul.apk").toPath(), new byte[4096]);
        // The server listens on the port taken from the app's own update_url, so the splash's
        // request reaches this server.
        server = new UpdateServer(Uri.parse(app.getString(R.string.update_url)).getPort(), folder);
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        // Waits, with 30000 as the bound, for any dialog to exist, since the description is
        // fetched after the splash starts.
        TestSupport.until(() -> ShadowDialog.getLatestDialog() != null, 30000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerUpdateShowsChangesThenDownloadsAndInstalls() throws Exception {
        Activity splash = splash("{\"latestVersion\":\"4.9.0\",\"url\":\"http://127.0.0.1:47322/soul.apk\","
                + "\"releaseNotes\":[\"Faster chats\"],\"status\":true}");
        AlertDialog changes = dialog();
        assertEquals("Faster chats", text(changes));
        changes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install-permission screen is requested for a result only after the download ends, so
        // its appearance marks completion before the checks below.
        TestSupport.until(() -> shadowOf(splash).peekNextStartedActivityForResult() != null, 30000);

        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progress_bar)).getProgress());
        // The download is saved in the cache dir under a name built from the version, 4.9.0 giving
        // temp_4_9_0.apk, and its length matches the 4096 bytes served.
        assertEquals(4096, new File(app.getCacheDir(), "temp_4_9_0.apk").length());
        Intent allow = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // Grants install permission before returning RESULT_OK, so the splash then starts the
        // package viewer intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(splash).receiveResult(allow, Activity.RESULT_OK, null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void maintenanceShowsItsMessageAndEndTaskCloses() throws Exception {
        Activity splash = splash("{\"status\":false,\"title\":\"Maintenance\",\"message\":\"Back soon\",\"endTask\":true}");
        AlertDialog box = dialog();
        assertEquals("Back soon", text(box));
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusWithoutEndTaskRoutesOnAfterItsMessage() throws Exception {
        Activity splash = splash("{\"status\":false,\"message\":\"Read this\",\"endTask\":false}");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertTrue(splash.isFinishing());
        assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNewerVersionRoutesOn() throws Exception {
        // This is the same version the comparison test treats as not newer, so no dialog appears
        // and the splash moves straight to sign-in.
        Activity splash = splash("{\"latestVersion\":\"4.8.2.1\",\"status\":true}");
        TestSupport.until(splash::isFinishing, 30000);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        for (String newer : new String[] {"4.8.2.2", "4.8.2.10", "4.8.10", "5"}) assertTrue(newer, available(newer));
        for (String older : new String[] {"4.8.2.1", "4.8.2", "4.8.1.9", "4.7"}) assertFalse(older, available(older));
    }

    private static boolean available(String version) {
        return new Update(JsonParser.parseString("{\"latestVersion\":\"" + version + "\"}").getAsJsonObject()).isUpdateAvailable();
    }
}
