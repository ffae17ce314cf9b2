/*
 * Sends a file as a chat message. It posts a placeholder message built from the input data, then
 * either reuses an object already in Firebase Storage at the generated path or uploads the file,
 * and finally re-sends the message with the download URL, storage path and completed flag. Images
 * are compressed and uploaded as bytes with a webp data-URI thumbnail. Videos and PDF documents
 * get a thumbnail from a frame or a rendered page, and upload from a FileProvider URI. doWork
 * blocks on a latch released by the storage callbacks, which set workResult. Progress events
 * update the message, and onStopped cancels the upload and removes the message.
 */
package me.melvovio.gh_hookup.services.workers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import me.melvovio.gh_hookup.util.FileUtil;
import me.melvovio.gh_hookup.util.ImageCompression;
import me.melvovio.gh_hookup.util.TextUtil;
import me.melvovio.gh_hookup.util.model.ChatModel;
import me.melvovio.gh_hookup.util.model.FileModel;
import me.melvovio.gh_hookup.util.network.MessageDatabase;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class UploadWorker extends Worker {
  private Context mContext;

  private MessageDatabase messageDatabase;

  /**
   * Kept in fields so onStopped can remove the same message.
   */
  private String messageReferenceId;
  private String receiverId;

  private ChatModel chatModel;
  private ChatModel replyChatModel;

  /**
   * Set in the metadata-failure path, and cleared by its completion listeners and by onStopped.
   */
  private UploadTask uploadTask;
  /**
   * Set for images, whose compressed byteArray is uploaded with putBytes instead of from the file.
   */
  private boolean uploadTaskAsBytes = false;
  private byte[] byteArray = null;
  private ImageCompression imageCompression;
  /**
   * Starts as failure, so paths that release the latch without assigning it, such as a failed URL
   * lookup for an existing object, report failure.
   */
  private Result workResult;

  public UploadWorker(
          @NonNull Context context,
          @NonNull WorkerParameters workerParams) {
    super(context, workerParams);

    mContext = context;
    messageDatabase = new MessageDatabase(context);
    imageCompression = new ImageCompression(context);

    workResult = Result.failure();
  }


  @NonNull
  @Override
  public Result doWork() {
    final CountDownLatch countDownLatch = new CountDownLatch(1);

    Data data = getInputData();

    receiverId = data.getString("KEY_RECEIVER_ID");

    messageReferenceId = data.getString("KEY_MESSAGE_REFERENCE_ID");

    String message = data.getString("KEY_MESSAGE_TEXT");

    File sourceFile = new File(Objects.requireNonNull(data.getString("KEY_FILE_PATH")));

    String fileType = data.getString("KEY_MIME_TYPE");

    String replyModelSerialized = data.getString("SOUL_DATA_TYPE_CHAT");

    if (!TextUtils.isEmpty(replyModelSerialized)) {
      replyChatModel = new Gson().fromJson(replyModelSerialized, ChatModel.class);
    }

    // A missing id, MIME type, database or source file fails the work before any message is
    // created.
    if (messageReferenceId == null || !sourceFile.exists() || messageDatabase == null || receiverId == null || fileType == null) {
      return Result.failure();
    }

    FileModel fileModel = new FileModel(fileType, sourceFile.getPath(), sourceFile.getName(), sourceFile.length());

    chatModel = messageDatabase.createFileModel(receiverId, fileModel, replyChatModel);

    chatModel.setId(messageReferenceId);

    if (!TextUtils.isEmpty(message)) {
      chatModel.setMessage(message);
    }

    // Sends the placeholder first so the chat shows it during compression and upload. Later sends
    // and removals use the same reference id.
    messageDatabase.send(receiverId, messageReferenceId, chatModel);

    // Temporary target for the PDF page render. It is deleted after its thumbnail bytes are read.
    File thumbnail = FileUtil.getTemporaryFile(mContext, chatModel.getTimeStamp(), fileModel.getName(), "jpg");

    // Case-insensitive check: "Report.PDF" yields extension "pdf" and passes.
    boolean isPdf = FilenameUtils.getExtension(fileModel.getName()).toLowerCase().contains("pdf");

    String fileName = TextUtil.generateStorageFilename(sourceFile);

    StorageReference reference = messageDatabase.getStorageReference().child(fileType).child(fileName);

    try {
      if (fileType.equalsIgnoreCase("SOUL_FILE_TYPE_IMAGE")) {
        byteArray = imageCompression.compressImage(sourceFile);

        byte[] thumbnailBytes = imageCompression.createThumbnail(sourceFile);

        if (byteArray == null) {
          showToast("Invalid " + fileType + " found");

          return Result.failure();
        }

        if (thumbnailBytes != null) {
          String b64 = "data:image/webp;base64," + TextUtil.toBase64String(thumbnailBytes);

          chatModel.getFileModel().setThumbnail(b64);
        }

        uploadTaskAsBytes = true;
      } else if (fileType.equalsIgnoreCase("SOUL_FILE_TYPE_VIDEO")) {
        // Thumbnail errors for videos and PDFs are only logged, so the upload goes ahead without a
        // thumbnail.
        try {
          String b64frame = FileUtil.toBase64(FileUtil.retrieveVideoFrameFromVideo(mContext, sourceFile.getPath()));

          if (!TextUtils.isEmpty(b64frame)) {
            b64frame = "data:image/webp;base64," + b64frame;

            chatModel.getFileModel().setThumbnail(b64frame);
          }
        } catch (Exception e) {
          Log.e("UploadWorker", e.toString());
        }
      } else if (fileType.equalsIgnoreCase("SOUL_FILE_TYPE_DOCUMENT") && isPdf) {
        try {
          if (FileUtil.generatePdfThumbnail(mContext, sourceFile, thumbnail)) {
            byte[] bytes = imageCompression.createThumbnail(thumbnail, false);

            if (bytes != null) {
              String b64 = "data:image/webp;base64," + TextUtil.toBase64String(bytes);

              chatModel.getFileModel().setThumbnail(b64);
            }

            FileUtils.forceDelete(thumbnail);
          }
        } catch (Exception e) {
          Log.e("UploadWorker", e.toString());
        }
      }
    } catch (Exception exception) {

      // Exceptions reaching here come from the image branch, since the other branches catch their
      // own. The placeholder message is removed.
      showToast(exception.toString());

      messageDatabase.forceRemoveMessage(receiverId, messageReferenceId);

      return Result.failure();
    }

    // If the file already exists in storage, reuse it; otherwise upload it
    reference.getMetadata().addOnSuccessListener(metadata -> {
      // Metadata without a reference gives no URL, so the latch is released with workResult still
      // failure.
      if (metadata == null || metadata.getReference() == null) {
        countDownLatch.countDown();

        return;
      }

      metadata.getReference()
        .getDownloadUrl()
        .addOnCompleteListener(task -> {
          if (task.isSuccessful() && task.getResult() != null) {
            fileModel.setUrl(task.getResult().toString());
            fileModel.setCompleted(1);
            fileModel.setStoragePath(metadata.getPath());

            // The existing object's URL, path and completed flag go into a fresh chat model sent
            // under the same reference id, and nothing is uploaded.
            ChatModel newChat = messageDatabase.createFileModel(receiverId, fileModel, replyChatModel);

            if (!TextUtils.isEmpty(message)) {
              newChat.setMessage(message);
            }

            messageDatabase.send(receiverId, messageReferenceId, newChat);

            workResult = Result.success();
          }

          countDownLatch.countDown();
        });
    }).addOnFailureListener(e -> {
      // Reached when the metadata lookup fails, for example because no object exists at the path,
      // so the file is uploaded from bytes or a FileProvider URI.
      try {
        if (uploadTaskAsBytes) {
          uploadTask = reference.putBytes(byteArray);
        } else {
          Uri fileUri = FileUtil.getFileProvider(mContext, sourceFile);

          uploadTask = reference.putFile(fileUri);
        }

        uploadTask
          .addOnFailureListener(e1 -> {
            messageDatabase.forceRemoveMessage(receiverId, messageReferenceId);

            uploadTask = null;

            // A failed upload asks WorkManager to retry, while a cancelled one fails outright.
            // Both remove the message first.
            workResult = Result.retry();

            countDownLatch.countDown();
          }).addOnCanceledListener(() -> {
            messageDatabase.forceRemoveMessage(receiverId, messageReferenceId);

            uploadTask = null;

            workResult = Result.failure();

            countDownLatch.countDown();
          })
          .addOnSuccessListener(taskSnapshot -> taskSnapshot.getStorage()
            .getDownloadUrl().addOnCompleteListener(task -> {
              // uploadTask is null here if onStopped cleared it, which sends the work down the
              // removal branch.
              if (task.isSuccessful() && task.getResult() != null && uploadTask != null
                      && uploadTask.getSnapshot().getMetadata() != null) {
                fileModel.setUrl(task.getResult().toString());
                fileModel.setCompleted(1);

                //set storage path
                fileModel.setStoragePath(uploadTask.getSnapshot().getMetadata().getPath());

                ChatModel newChat = messageDatabase.createFileModel(receiverId, fileModel, replyChatModel);

                if (!TextUtils.isEmpty(message)) {
                  newChat.setMessage(message);
                }

                messageDatabase.send(receiverId, messageReferenceId, newChat);

                workResult = Result.success();
              } else {
                messageDatabase.forceRemoveMessage(receiverId, messageReferenceId);

                workResult = Result.failure();
              }

              uploadTask = null;

              countDownLatch.countDown();
            })
          )
          .addOnProgressListener(taskSnapshot -> {
            // Progress events also serve as a stop check, cancelling the upload once the worker is
            // stopped.
            if (isStopped()) {

              if (uploadTask != null && !uploadTask.isCanceled()) {
                uploadTask.cancel();
              }

              return;
            }

            // 250 of 1000 bytes gives 25.0, stored as 25 on the message and re-sent on every
            // event.
            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();

            chatModel.setProgress((int) progress);

            messageDatabase.send(receiverId, messageReferenceId, chatModel);
          });

        // Re-sends the message once the upload starts, so any thumbnail set on chatModel above
        // reaches the chat.
        messageDatabase.send(receiverId, messageReferenceId, chatModel);
      } catch (Exception exception) {
        // Exceptions while starting the upload remove the message and release the latch, so doWork
        // stops waiting.
        messageDatabase.forceRemoveMessage(receiverId, messageReferenceId);

        workResult = Result.failure();

        countDownLatch.countDown();
      }
    });

    try {
      countDownLatch.await();
    } catch (InterruptedException exception) {
      exception.printStackTrace();
    }

    return workResult;
  }

  /**
   * Logs the text and posts the toast to the main looper, because doWork runs off the main thread.
   */
  private void showToast(String error) {
    Log.e("UploadWorker", error);

    Handler handler = new Handler(Looper.getMainLooper());

    handler.post(() -> Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show());
  }

  @Override
  public void onStopped() {
    // Errors from cancelling or removing are ignored so super.onStopped still runs. The message is
    // removed whatever the upload state.
    try {
      if (uploadTask != null) {
        uploadTask.cancel();
        uploadTask = null;
      }

      messageDatabase.forceRemoveMessage(receiverId, messageReferenceId);
    } catch (Exception ignored) {
    }

    super.onStopped();
  }
}
