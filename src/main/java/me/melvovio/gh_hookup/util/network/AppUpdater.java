/*
 * Checks a JSON endpoint for a newer build, downloads the APK it points to, and hands the file to
 * the system installer. checkForUpdate must run first (or setUpdate be called), since
 * continueUpdate downloads from the stored Update and refuses to run without it. Results travel
 * back only through OnCheckListener and OnUpdateListener, each checked for null before every call,
 * so a missing listener silently drops events. The check and download futures are kept in fields
 * so cancelRequest can abort whichever one is still pending.
 */
package me.melvovio.gh_hookup.util.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;

import me.melvovio.gh_hookup.util.Const;
import me.melvovio.gh_hookup.util.model.Update;

import needle.Needle;

import org.apache.commons.io.FileUtils;

/**
 * Holds the state shared by the check, download and install steps; an instance is meant to be
 * configured through its setters before checkForUpdate or continueUpdate runs.
 */
public class AppUpdater {
    private File downloadLocation;
    private Context mContext;
    private Update mUpdate;
    private Future<File> ionFileRequest;
    private Future<JsonObject> ionRequestCheck;
    private String updateUrl;
    private OnCheckListener onCheckListener;
    private OnUpdateListener onUpdateListener;
    private ProgressBar progressBar;


    /**
     * A default ProgressBar is created so the download always has one to drive even if
     * setProgressBar is never called.
     */
    public AppUpdater(Context context) {
        mContext = context;
        setProgressBar(new ProgressBar(mContext));
    }

    /**
     * Only futures that exist and have not finished are cancelled; a finished future is left
     * alone.
     */
    public void cancelRequest() {
        if (ionRequestCheck != null && !ionRequestCheck.isDone()) {
            ionRequestCheck.cancel(true);
        }

        if (ionFileRequest != null && !ionFileRequest.isDone()) {
            ionFileRequest.cancel(true);
        }
    }

    /**
     * Without an update URL the request is never sent and the failure is reported through the
     * check listener.
     */
    public void checkForUpdate() {
        if (getUpdateUrl() == null) {
            if (getOnCheckListener() != null) {
                getOnCheckListener().onError(new Exception("Invalid update url"));
            }
            return;
        }

        ionRequestCheck = Ion.with(mContext)
                .load(getUpdateUrl())
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36")
                .followRedirect(true)
                .asJsonObject();

        // The callback takes the first matching outcome: transport error, then a response whose
        // status flag is false (raw JSON passed on for inspection), then no update available, and
        // only then an update found.
        ionRequestCheck.setCallback((e, result) -> {
            if (e != null) {
                if (getOnCheckListener() != null) {
                    getOnCheckListener().onError(e);
                }
                return;
            }

            // The parsed result is stored before any listener call, so continueUpdate can later
            // use it.
            setUpdate(new Update(result));
            if (!getUpdate().isStatus()) {
                if (getOnCheckListener() != null) {
                    getOnCheckListener().onStatusFound(mUpdate, result);
                }
                return;
            }

            if (!getUpdate().isUpdateAvailable()) {
                if (getOnCheckListener() != null) {
                    getOnCheckListener().onNothingFound();
                }
                return;
            }

            if (getOnCheckListener() != null) {
                getOnCheckListener().onUpdateFound(mUpdate);
            }

        });
    }

    /**
     * Downloads the APK described by the last Update into downloadLocation, reporting progress,
     * success or error to OnUpdateListener.
     */
    @SuppressWarnings("ConstantConditions")
    public void continueUpdate() {
        if (getUpdate() == null) {
            if (getOnUpdateListener() != null) {
                getOnUpdateListener().onError(new Exception("Invalid update object"));
            }
            return;
        }

        // The location must be an existing path that is not a plain file, in practice a directory;
        // null, a file, or a missing path fails.
        if (getDownloadLocation() == null || getDownloadLocation().isFile() || !getDownloadLocation().exists()) {
            if (getOnUpdateListener() != null) {
                getOnUpdateListener().onError(new Exception("Invalid update location"));
            }
            return;
        }

        // Dots in the version become underscores, so version "1.2.3" gives temp_1_2_3.apk inside
        // the download location.
        final File outFile = new File(getDownloadLocation(), "temp_"+getUpdate().getVersion().replace(".", "_") + ".apk");
        // A leftover file of the same name is deleted first; if deletion fails the download is not
        // started.
        if (outFile.exists()) {
            try {
                FileUtils.forceDelete(outFile);
            } catch (IOException e) {
                if (getOnUpdateListener() != null) {
                    getOnUpdateListener().onError(e);
                }
                return;
            }
        }

        ionFileRequest = Ion.with(mContext)
                .load(getUpdate().getUpdateUrl())
                .progressBar(progressBar)
                .progress((downloaded, total) -> {
                    // Percent is whole-number integer division; 512 of 2048 bytes gives 25. When
                    // total is 1 or less (for example an unknown length), progress stays 0 and no
                    // division by zero occurs.
                    long progress = 0;
                    if (total > 1) {
                        progress = (downloaded * 100) / total;
                    }
                    if (getOnUpdateListener() != null) {
                        final long finalProgress = progress;
                        // The listener call is posted to the main thread through Needle.
                        Needle.onMainThread().execute(() -> getOnUpdateListener().onProgress(finalProgress));
                    }
                })
                .write(outFile)
                .success(result -> {
                    if (getOnUpdateListener() != null) {
                        getOnUpdateListener().onSuccess(result);
                    }
                })
                .fail(e -> {
                    if (getOnUpdateListener() != null) {
                        getOnUpdateListener().onError(e);
                    }
                });
    }

    /**
     * Does nothing when the file is null or missing.
     */
    public void installUpdate(File updateFile) {
        if (updateFile != null && updateFile.exists()) {
            startInstallPackageIntent(mContext, updateFile);
        }
    }

    /**
     * On Android 8 and later the app must be allowed to install packages; without that permission
     * it opens the settings page instead and returns, so installUpdate has to be called again
     * after the user grants it.
     */
    private void startInstallPackageIntent(Context context, File file) {
        //Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasPermission = mContext.getPackageManager().canRequestPackageInstalls();
            if (!hasPermission) {
                //Install request intent
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse(String.format("package:%s", mContext.getPackageName())));

                // The settings screen is launched only from an Activity context, because
                // startActivityForResult exists only there; other contexts get no prompt.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).startActivityForResult(intent, Const.RESULT_UNKNOWN_APP_SOURCES);
                }

                return;
            }
        }

        // The file is exposed through a content URI; the authority must match a FileProvider
        // declared for the app or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(context, "me.melvovio.gh_hookup.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting
        // from a non-Activity context.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public File getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(File downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public Update getUpdate() {
        return mUpdate;
    }

    public void setUpdate(Update update) {
        mUpdate = update;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public OnCheckListener getOnCheckListener() {
        return onCheckListener;
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    public OnUpdateListener getOnUpdateListener() {
        return onUpdateListener;
    }

    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    public interface OnUpdateListener {
        void onSuccess(File result);

        void onProgress(long percent);

        void onError(Exception e);
    }

    public interface OnCheckListener {
        void onUpdateFound(Update update);

        void onStatusFound(Update update, JsonObject result);

        void onNothingFound();

        void onError(Exception e);
    }
}
