/*
 * Sets up process-wide libraries once at start and keeps small pieces of app-wide state. onCreate
 * installs emoji and font interception, the Glide loader for BigImageView, Firebase disk
 * persistence and a storage retry limit. It then configures Pushy and, if the device is not yet
 * registered, registers on a background thread and stores the token in Settings. A lazily built
 * HTTP cache proxy is shared through the static getProxy. Activities report resume/pause, the
 * current activity and whether the splash has run, through setters that other code reads back.
 */
package me.melvovio.gh_hookup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.twitter.TwitterEmojiProvider;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.lang.ref.WeakReference;

import me.melvovio.gh_hookup.util.Settings;
import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

import needle.Needle;

public class SoulApp extends Application {

    private HttpProxyCacheServer proxy;
    private boolean splashScreenRendered = false;
    private boolean activityVisible;
    private WeakReference<Activity> activityWeakReference;

    // single proxy for whole app
    public static HttpProxyCacheServer getProxy(Context context) {
        // The cast throws ClassCastException unless the application context is a SoulApp.
        SoulApp app = (SoulApp) context.getApplicationContext();
        // Built on the first call and reused for every later call.
        return (app.proxy == null) ? (app.proxy = app.newProxy()) : app.proxy;
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EmojiManager.install(new TwitterEmojiProvider());
        installFonts();
        // Registers Glide as BigImageView's loader at startup, before any image view can show an
        // image.
        BigImageViewer.initialize(GlideImageLoader.with(getApplicationContext()));

        // persist database data locally on disk
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        // Storage downloads stop retrying after 20000 ms, that is 20 seconds.
        FirebaseStorage.getInstance().setMaxDownloadRetryTimeMillis(20000);
        registerPushy();
    }

    private void installFonts() {

        // Views with no fontPath attribute of their own get fonts/app_font_regular;
        // R.attr.fontPath is the attribute read per view.
        CalligraphyConfig.Builder configBuilder = new CalligraphyConfig.Builder().setDefaultFontPath("fonts/app_font_regular")
                .setFontAttrId(R.attr.fontPath);

        // ViewPump is initialized once with the Calligraphy interceptor so inflated views get the
        // configured font.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(configBuilder.build())).build());
    }

    @SuppressWarnings("EmptyMethod") @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void registerPushy() {
        // Pushy's API and MQTT endpoints come from one setting pointing at this machine
        String endpoint = getString(R.string.pushy_endpoint);
        // String.replace swaps every occurrence of "https" for "ssl", not only the scheme, to form
        // the MQTT address.
        Pushy.setEnterpriseConfig(endpoint, endpoint.replace("https", "ssl"), getApplicationContext());
        // The manifest holds the SDK's permissions; hosts granting none at install (Robolectric) fail its check
        Pushy.togglePermissionVerification(false, getApplicationContext());
        // register for pushy
        if (!Pushy.isRegistered(getApplicationContext())) {
            // Registration does network work, so it runs off the main thread; serially() queues it
            // behind other serial tasks.
            Needle.onBackgroundThread().serially().execute(() -> {
                try {
                    // save device token to settings
                    String deviceToken = Pushy.register(getApplicationContext());
                    Settings settings = new Settings(getApplicationContext());
                    // Saved under the key "deviceToken"; when registration throws, the error is
                    // logged and nothing is saved.
                    settings.save("deviceToken", deviceToken);
                } catch (PushyException exc) {
                    Log.e("PushyException", exc.toString());
                }
            });
        }
    }

    /**
     * False until some caller reports activityResumed; it only reflects what callers report.
     */
    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    /**
     * Returns null if nothing was set, after removeCurrentActivity, or once the activity has been
     * garbage-collected.
     */
    public Activity getCurrentActivity() {
        if (activityWeakReference != null) {
            return activityWeakReference.get();
        } else {
            return null;
        }
    }

    public void setCurrentActivity(Activity activity) {
        // Held weakly so keeping the current activity here does not keep it alive once it is gone.
        activityWeakReference = new WeakReference<>(activity);
    }

    public void removeCurrentActivity() {
        activityWeakReference = null;
    }

    /**
     * False in each new process until set; SplashScreenActivity sets it true when it routes and
     * checks it to skip the logo on later creations.
     */
    public boolean isSplashScreenRendered() {
        return splashScreenRendered;
    }

    public void setSplashScreenRendered(boolean splashScreenRendered) {
        this.splashScreenRendered = splashScreenRendered;
    }

    // region Private Helpers

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(this);
    }

    // endregion
}
