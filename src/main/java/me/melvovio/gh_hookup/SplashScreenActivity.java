/*
 * Launch screen that decides where the app opens. On its first showing in a process it waits for
 * the first network answer. Offline goes straight to routing; online shows the logo and, 2.5
 * seconds after it loads or fails, runs the update check when updates are enabled. The check's
 * outcome either routes on or shows a change-log dialog or status box. A chosen update downloads
 * with progress and error retry, and its install may resume in onActivityResult. Routing marks the
 * splash rendered in SoulApp, so later creations go straight on to the main or sign-in screen.
 */
package me.melvovio.gh_hookup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.androidstudy.networkmanager.Tovuti;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import java.io.File;

import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.Update;
import me.melvovio.gh_hookup.util.network.AppUpdater;
import me.melvovio.gh_hookup.util.network.SoulDatabase;
import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import mehdi.sakout.fancybuttons.FancyButton;

public class SplashScreenActivity extends BaseActivity {

    @BindView(R.id.gif_logo) AppCompatImageView logoImage;
    @BindView(R.id.animation_view) LottieAnimationView errorImage;
    @BindView(R.id.txt_response) AppCompatTextView textResponse;
    @BindView(R.id.btn_retry) FancyButton buttonRetry;
    @BindView(R.id.progress_bar) ProgressBar progressBar;
    @BindView(R.id.splash_image) ImageView splashImage;

    private Context mContext;
    private SoulApp soulApp;

    // app updater
    private AppUpdater appUpdater;
    /**
     * Set when a download succeeds; onActivityResult installs this same file after a
     * RESULT_UNKNOWN_APP_SOURCES result.
     */
    private File updateFile;
    /**
     * Created with the activity, so it posts to the main thread; onDestroy removes all its pending
     * posts.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        ButterKnife.bind(this);
        // Must run before the check below, which reads soulApp.
        setupContext();

        // Once routing has happened in this process, a new instance skips the network check and
        // the logo.
        if (soulApp.isSplashScreenRendered()) {
            startActivity();
            return;
        }

        Tovuti.from(this).monitor((connectionType, isConnected, isFast) ->
        {
            // Only the first answer routes; later network changes must not route again.
            Tovuti.from(this).stop();
            // Online leads to the logo and then the update check; offline routes at once and skips
            // the update check.
            if (isConnected) {
                setupGifView();
            } else {
                startActivity();
            }
        });
    }

    @Override protected void onStop() {
        // Stops monitoring if the screen is left before the first network answer arrives.
        Tovuti.from(this).stop();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // A screen left during the logo delay routes nowhere.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-applied on every resume so the screen returns to full screen when the activity comes
        // back.
        hideSystemUi();
    }

    private void setupContext() {
        mContext = this;
        soulApp = (SoulApp) getApplicationContext();
    }

    private void hideSystemUi() {
        // Flags set through an attached view apply to the whole window; splashImage is simply the
        // view used.
        splashImage.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void setupGifView() {
        showLogo();
        Glide.with(getApplicationContext())
                .load(R.raw.soul_logo)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return lateInitSplash();
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return lateInitSplash();
                    }
                }).into(logoImage);
    }

    /**
     * Returns false so Glide still sets its result on logoImage; failure and success both post the
     * delayed check, so a missing logo still leads on.
     */
    private boolean lateInitSplash() {
        // 2500 ms keeps the logo on screen for 2.5 seconds before the update check and routing.
        handler.postDelayed(this::checkForUpdate, 2500);
        return false;
    }

    /**
     * With updates enabled, asks the update server first: an update or a status shows its dialog,
     * nothing new or no answer routes on.
     */
    private void checkForUpdate() {
        // With updates off, routing happens right after the logo delay.
        if (!SoulDatabase.isUpdatesEnabled(this)) {
            startActivity();
            return;
        }
        appUpdater = new AppUpdater(this);
        // The server address comes from string resources; downloaded files go to the cache
        // directory.
        appUpdater.setUpdateUrl(getString(R.string.update_url));
        appUpdater.setDownloadLocation(getCacheDir());
        appUpdater.setOnCheckListener(new AppUpdater.OnCheckListener() {
            // Nothing-found and errors both route on, so an unreachable update server still lets
            // the app open.
            @Override public void onUpdateFound(Update update) {
                showChangeLogs(update);
            }

            @Override public void onStatusFound(Update update, JsonObject result) {
                showMessageBox(update);
            }

            @Override public void onNothingFound() {
                startActivity();
            }

            @Override public void onError(Exception e) {
                startActivity();
            }
        });
        appUpdater.setOnUpdateListener(new AppUpdater.OnUpdateListener() {
            @Override public void onSuccess(File result) {
                // Kept so onActivityResult can install the same file later.
                updateFile = result;
                appUpdater.installUpdate(result);
            }

            @Override public void onProgress(long percent) {
                progressBar.setIndeterminate(false);
                // The long is narrowed to int for the bar; the first report turns the spinner into
                // a determinate bar.
                progressBar.setProgress((int) percent);
            }

            @Override public void onError(Exception e) {
                // Retry shows the progress spinner again and resumes with continueUpdate rather
                // than checking again.
                showError(e.getMessage(), v -> {
                    showProgress();
                    appUpdater.continueUpdate();
                });
            }
        });
        // Both listeners are set before this call; the outcome arrives through the check listener.
        appUpdater.checkForUpdate();
    }

    private void showChangeLogs(final Update update) {
        // The change log is HTML; Later finishes this screen without routing anywhere.
        new AlertDialog.Builder(mContext).setTitle(R.string.txt_update_found)
                .setMessage(Html.fromHtml(update.getChangeLog()))
                .setPositiveButton(R.string.txt_update, (dialog, which) -> {
                    // update text
                    showProgress();
                    updateText(getString(R.string.txt_updating));
                    // Resumes the found update; progress and the result come to the update
                    // listener.
                    appUpdater.continueUpdate();
                })
                .setNegativeButton(R.string.txt_later, (dialog, which) -> finish())
                .show();
    }

    private void startActivity() {
        // open the main screen when a user is signed in, the sign-in screen otherwise
        soulApp.setSplashScreenRendered(true);
        Intent startApp;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            startApp = new Intent(this, MainActivity.class);

        } else {
            startApp = new Intent(this, SignInActivity.class);
        }

        // Started in a new task, and this screen finishes so back does not return to it.
        startApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startApp);
        finish();
    }

    private void showMessageBox(Update update) {
        // Not cancelable: Close is the only way out, and messageBoxCloseHandle picks the next
        // step.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(update.getTitle())
                .setMessage(Html.fromHtml(update.getMessage()))
                .setCancelable(false)
                .setPositiveButton(R.string.txt_close,
                        (dialog1, which) -> messageBoxCloseHandle(update)).show();

        // An AlertDialog's message view is only found after show(), so the lookup follows it.
        TextView messageTxt = dialog.findViewById(android.R.id.message);
        //noinspection ConstantConditions
        BetterLinkMovementMethod.linkifyHtml(messageTxt)
                .setOnLinkClickListener((textView, link) -> {
                    // open link externally
                    TextUtil.openExternalUrl(mContext, link);
                    return true;
                })
                .setOnLinkLongClickListener((textView, link) -> {

                    // show the link
                    Toast.makeText(mContext, link, Toast.LENGTH_SHORT).show();
                    return true;
                });
    }

    private void messageBoxCloseHandle(Update update) {
        // endTask closes this screen, no available update routes on, and an available update
        // resumes downloading.
        if (update.isEndTask())
        //noinspection NewApi
        {
            // A delay of 0 seconds posts finish to run as soon as the main thread is free.
            delayedClose(0);
        } else if (!update.isUpdateAvailable()) {
            startActivity();
        } else {
            // update text
            showProgress();
            updateText(getString(R.string.txt_updating));
            appUpdater.continueUpdate();
        }
    }

    public void delayedClose(int delayInSeconds) {
        progressBar.setVisibility(View.GONE);
        // Seconds become milliseconds, e.g. 3 gives 3000; this posts on its own main-looper
        // Handler, separate from the field handler that onDestroy clears.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, delayInSeconds * 1000);
    }

    /**
     * Hides the logo, error image and retry button, and resets the bar to an indeterminate spinner
     * at 0 until onProgress reports.
     */
    private void showProgress() {
        logoImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        buttonRetry.setVisibility(View.GONE);
        textResponse.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
    }

    /**
     * The retry button takes the caller's listener, replacing any earlier one.
     */
    private void showError(String message, View.OnClickListener onClickListener) {
        logoImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.VISIBLE);
        textResponse.setVisibility(View.VISIBLE);
        buttonRetry.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        textResponse.setText(message);
        buttonRetry.setOnClickListener(onClickListener);
    }

    private void showLogo() {
        logoImage.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.GONE);
        textResponse.setVisibility(View.GONE);
        buttonRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Changes only the text; the other views keep their current visibility.
     */
    private void updateText(String message) {
        textResponse.setVisibility(View.VISIBLE);
        textResponse.setText(message);
    }

    private void showText(String message) {
        logoImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        textResponse.setVisibility(View.VISIBLE);
        buttonRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        textResponse.setText(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Install goes ahead only for a successful result with request code
        // RESULT_UNKNOWN_APP_SOURCES. From Android O on, the app must also be allowed to install
        // packages; below O nothing is installed here.
        if (resultCode == RESULT_OK) {

            if (requestCode == Const.RESULT_UNKNOWN_APP_SOURCES) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Reports whether this app is allowed to install packages; if it is not,
                    // nothing is installed.
                    boolean canRequest = getPackageManager().canRequestPackageInstalls();

                    if (canRequest) {
                        // updateFile is the download saved by onSuccess, and appUpdater is the
                        // instance built in checkForUpdate.
                        appUpdater.installUpdate(updateFile);
                    }
                }
            }
        }
    }
}
