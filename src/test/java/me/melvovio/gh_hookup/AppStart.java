package me.melvovio.gh_hookup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): Robolectric is the host. Launches the launcher activity of the manifest with the
 * manifest's application, as Android does, follows each activity a screen starts, prints each screen reached and
 * saves a screenshot of it under target/screenshots/. Run by name only (mvn test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static standin.PushyServer pushy;

    /** The Pushy stand-in (README) runs before the app starts. */
    @BeforeClass
    public static void startPushy() throws Exception {
        pushy = TestSupport.startPushy();
    }

    @AfterClass
    public static void stopPushy() {
        pushy.stop();
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/screenshots");
        dir.mkdirs();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        for (int step = 1; intent != null && step <= 10; step++) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            settle();
            File shot = new File(dir, step + "-" + screen.getSimpleName() + ".png");
            screenshot(activity.getWindow().getDecorView(), shot);
            System.out.println("Screen reached: " + screen.getName() + (activity.isFinishing() ? " (finished)" : "") + " -> " + shot);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /** Lets the main looper and the app's background work run for a few seconds of app time. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
