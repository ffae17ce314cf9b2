/*
 * Uploads the media file of a status entry to Firebase Storage under the current user's id, and
 * records progress and outcome on that entry through StatusDatabase. doWork decodes the
 * StatusModel from JSON input, chooses compressed image bytes or a file URI, attaches listeners to
 * the UploadTask and waits on a latch until one of them finishes. On failure, cancellation or a
 * failed download URL lookup, the entry is removed. On success it is marked completed with its
 * download URL and storage path. onStopped cancels the upload in flight.
 */
package me.melvovio.gh_hookup.services.workers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import me.melvovio.gh_hookup.util.Client;
import me.melvovio.gh_hookup.util.ImageCompression;
import me.melvovio.gh_hookup.util.model.StatusModel;
import me.melvovio.gh_hookup.util.network.StatusDatabase;

public class StatusUploadWorker extends Worker {
  private UploadTask uploadTask;
  private Context mContext;
  private StatusDatabase statusDatabase;

  public StatusUploadWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);

    mContext = context;

    statusDatabase = new StatusDatabase(context);
  }

  @NonNull
  @Override
  public Result doWork() {
    // A one-element array lets the listener lambdas, which may only capture effectively final
    // locals, set the result returned after the latch opens.
    Result[] workResult = new Result[]{Result.failure()};

    final CountDownLatch countDownLatch = new CountDownLatch(1);

    Data data = getInputData();
    String uid = Client.getUid();
    // Position identifies the entry passed to removeStory and updateStatusModel, and defaults to 0
    // when absent.
    int position = data.getInt("DATA_POSITION", 0);
    StatusModel statusModel = new Gson().fromJson(data.getString("DATA_TYPE_STATUS"), StatusModel.class);

    if (TextUtils.isEmpty(uid)) {
      return Result.failure();
    }

    if (statusModel == null) {
      return Result.failure();
    }

    File file = new File(statusModel.getData());

    // A status whose local file is gone cannot be uploaded, so its entry is removed before
    // failing.
    if (!file.exists()) {
      statusDatabase.removeStory(uid, position);
      return Result.failure();
    }

    StorageReference storageReference = statusDatabase.getStorageReference().child(uid).child(file.getName());

    // The URI is built for every type, although only the non-image branch uses it.
    Uri fileUri = FileProvider.getUriForFile(mContext, "me.melvovio.gh_hookup.provider", file);

    // Images upload compressed bytes. Other types stream from a FileProvider URI, which needs the
    // "me.melvovio.gh_hookup.provider" authority.
    if (statusModel.getType().equals("STATUS_IMAGE")) {
      byte[] bytes = new ImageCompression(mContext).compressImage(file);

      uploadTask = storageReference.putBytes(bytes);
    } else {
      uploadTask = storageReference.putFile(fileUri);
    }

    uploadTask.addOnFailureListener(e -> {
      statusDatabase.removeStory(uid, position);

      workResult[0] = Result.failure();

      countDownLatch.countDown();
    }).addOnCanceledListener(() -> {
      statusDatabase.removeStory(uid, position);

      workResult[0] = Result.failure();

      countDownLatch.countDown();
    }).addOnSuccessListener(taskSnapshot -> taskSnapshot.getStorage().getDownloadUrl().addOnCompleteListener(task -> {
      // The latch is released after the model is saved as completed with its download URL and
      // storage path, or after a failed URL lookup removed the story.
      if (task.isSuccessful() && task.getResult() != null) {
        if (uploadTask.getSnapshot().getMetadata() == null) {
          return;
        }

        statusModel.setCompleted(true);
        statusModel.setData(task.getResult().toString());
        statusModel.setStoragePath(uploadTask.getSnapshot().getMetadata().getPath());

        statusDatabase.updateStatusModel(uid, position, statusModel);

        workResult[0] = Result.success();

        countDownLatch.countDown();
      } else {
        statusDatabase.removeStory(uid, position);

        countDownLatch.countDown();
      }
    })).addOnProgressListener(snapshot -> {
      // Truncated percentage written to the database on every progress event: 300 of 1200 bytes
      // gives 25.
      int progress = (int) (snapshot.getBytesTransferred() * 100d / snapshot.getTotalByteCount());

      statusModel.setProgress(progress);

      statusDatabase.updateStatusModel(uid, position, statusModel);
    });

    try {
      countDownLatch.await();
    } catch (InterruptedException exception) {
      exception.printStackTrace();
    }

    return workResult[0];
  }

  @Override
  public void onStopped() {
    // Cancels the running upload, and clears the field so a later stop finds nothing to cancel.
    if (uploadTask != null) {
      uploadTask.cancel();
      uploadTask = null;
    }
    super.onStopped();
  }
}
