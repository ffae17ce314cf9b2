// Replacement for Firebase Storage's StorageReference, which the registry does not serve: a path of
// a file kept by FirebaseStorage. Download URLs are file:// URIs, which Glide and Ion both read.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {
    /** Slash-separated, no leading slash; "" is the bucket root. */
    final String path;

    StorageReference(String path) {
        this.path = path;
    }

    /** pathString may hold several segments. */
    public StorageReference child(String pathString) {
        return new StorageReference((path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, () -> bytes);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, () -> {
            try (InputStream in = FirebaseStorage.app().getContentResolver().openInputStream(uri)) {
                return IOUtils.toByteArray(in);
            }
        });
    }

    /** Fails when no object is stored here. */
    public Task<StorageMetadata> getMetadata() {
        return file().isFile() ? Tasks.forResult(new StorageMetadata(this)) : notFound();
    }

    public Task<Uri> getDownloadUrl() {
        return file().isFile() ? Tasks.forResult(Uri.fromFile(file())) : notFound();
    }

    /** The objects directly under this path, by name. */
    public Task<ListResult> listAll() {
        File[] files = file().listFiles();
        List<StorageReference> items = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) if (f.isFile()) items.add(child(f.getName()));
        }
        return Tasks.forResult(new ListResult(items));
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null) : notFound();
    }

    File file() {
        return FirebaseStorage.file(path);
    }

    private <T> Task<T> notFound() {
        return Tasks.forException(new FirebaseException("Object does not exist at location: " + path));
    }
}
