// Replacement for Firebase Storage's UploadTask, which the registry does not serve: copies the data
// into the object's file on a background thread in 64 KiB steps. Progress and the Task listeners
// run on the main thread; every addOn* returns the UploadTask so chains can go on.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final CancellationTokenSource cancellation = new CancellationTokenSource();
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>(cancellation.getToken());
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private volatile TaskSnapshot snapshot;

    UploadTask(StorageReference reference, Callable<byte[]> data) {
        snapshot = new TaskSnapshot(reference, 0, -1, null);
        new Thread(() -> upload(reference, data)).start();
    }

    private void upload(StorageReference reference, Callable<byte[]> data) {
        File file = reference.file();
        try {
            // The whole payload is read into memory before any byte is written, so putFile of a
            // large Uri holds all of it at once; Firebase streams the data in chunks instead.
            byte[] bytes = data.call();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                int done = 0;
                do {
                    int n = Math.min(1 << 16, bytes.length - done);
                    out.write(bytes, done, n);
                    done += n;
                    TaskSnapshot progress = snapshot = new TaskSnapshot(reference, done, bytes.length, null);
                    MAIN.post(() -> {
                        for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(progress);
                    });
                } while (done < bytes.length && !task.isCanceled());
            }
            snapshot = new TaskSnapshot(reference, bytes.length, bytes.length, new StorageMetadata(reference));
            if (!source.trySetResult(snapshot)) file.delete();
        } catch (Exception e) {
            file.delete();
            source.trySetException(e);
        }
    }

    /** Stops the upload; the canceled listeners run and the partial file is removed. */
    public boolean cancel() {
        if (task.isComplete()) return false;
        cancellation.cancel();
        return true;
    }

    public TaskSnapshot getSnapshot() {
        return snapshot;
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnCanceledListener(OnCanceledListener listener) {
        task.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    /**
     * This overload and the three below return the inner Task, not this UploadTask as Firebase's
     * StorageTask does, so a chain continued from them loses addOnProgressListener, cancel and
     * getSnapshot.
     */
    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(activity, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return task.addOnFailureListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return task.addOnFailureListener(activity, listener);
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    public static class TaskSnapshot {
        private final StorageReference storage;
        private final long bytesTransferred, totalByteCount;
        private final StorageMetadata metadata;

        TaskSnapshot(StorageReference storage, long bytesTransferred, long totalByteCount, StorageMetadata metadata) {
            this.storage = storage;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
            this.metadata = metadata;
        }

        public StorageReference getStorage() {
            return storage;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        /** Set once the upload has finished. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}
