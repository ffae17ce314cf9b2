/*
 * Downloads a URL from the worker's input data to a file path, reporting percentage progress, and
 * blocks the WorkManager thread on a latch until the asynchronous Ion request finishes. The body
 * is written to a same-named file in the app cache directory. That file is then copied to the
 * target, media-scanned and removed. The callbacks store the outcome in workResult, which doWork
 * returns and onStopped checks to decide whether to cancel the request and delete the target.
 */
package me.melvovio.gh_hookup.services.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import me.melvovio.gh_hookup.util.FileUtil;

import org.apache.commons.io.FileUtils;

public class DownloadWorker extends Worker {
  private Context mContext;
  private Future<File> ionRequest;
  private File targetFile;

  /**
   * Starts as failure and is overwritten only by the Ion callbacks, so a stop before completion
   * sees a non-success value.
   */
  private Result workResult;

  public DownloadWorker(
          @NonNull Context context,
          @NonNull WorkerParameters workerParams) {
    super(context, workerParams);

    mContext = context;

    workResult = Result.failure();
  }


  @NonNull
  @Override
  public Result doWork() {
    final CountDownLatch countDownLatch = new CountDownLatch(1);

    Data data = getInputData();
    String downloadUrl = data.getString("KEY_DOWNLOAD_URL");

    // A missing file path throws NullPointerException here, while a missing URL is checked only
    // after the stale cache copy is cleared.
    targetFile = new File(Objects.requireNonNull(data.getString("KEY_FILE_PATH")));

    // Download into the cache first, then move to the target on success
    File tempFile = new File(new File(FileUtil.getCacheDir(mContext)), targetFile.getName());

    deleteIfExists(tempFile);

    if (downloadUrl == null) {
      return Result.failure();
    }


    ionRequest = Ion.with(mContext)
      .load(downloadUrl)
      .progress((downloaded, total) -> setProgressAsync(downloaded, total))
      .write(tempFile)
      .success(downloaded -> {
        workResult = moveDownloadedFile(tempFile, targetFile) ? Result.success() : Result.failure();

        countDownLatch.countDown();
      })
      .fail(e -> {
        deleteIfExists(targetFile);
        deleteIfExists(tempFile);

        workResult = Result.failure();

        countDownLatch.countDown();
      });

    try {
      countDownLatch.await();
    } catch (InterruptedException exception) {
      exception.printStackTrace();
    }

    return workResult;
  }

  private boolean moveDownloadedFile(File from, File target) {
    // The file is copied and not renamed. The cache copy is deleted only after the copy and the
    // scan succeed, so an IOException leaves it in place and returns false.
    deleteIfExists(target);

    try {
      FileUtils.copyFile(from, target);

      FileUtil.scanFile(mContext, target);

      deleteIfExists(from);
      return true;
    } catch (IOException exception) {
      exception.printStackTrace();
      return false;
    }
  }

  private void setProgressAsync(long downloaded, long total) {
    // Percent of total, truncated: 512 of 2048 bytes gives 25. A zero percent is not published.
    int progress = (int) (downloaded * 100d / total);

    if (progress > 0) {
      Data data = new Data.Builder().putInt("DATA_PROGRESS", progress).build();

      setProgressAsync(data);
    }
  }

  @Override
  public void onStopped() {
    super.onStopped();

    // A finished successful download is kept. Otherwise the pending request is cancelled and any
    // partial target is removed.
    if (!workResult.equals(Result.success())) {
      if (ionRequest != null) {
        ionRequest.cancel(true);
      }

      deleteIfExists(targetFile);
    }
  }

  private void deleteIfExists(File file) {
    if (file != null && file.exists()) {
      try {
        FileUtils.forceDelete(file);
      } catch (IOException exception) {
        exception.printStackTrace();
      }
    }
  }
}
