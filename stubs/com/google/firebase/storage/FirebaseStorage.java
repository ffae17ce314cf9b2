// Replacement for Firebase Storage's FirebaseStorage, which the registry does not serve: objects
// are files under <filesDir>/storage/<path> of the app (the bucket name is not part of the path).
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Downloads are reads of local files; there is nothing to retry. */
    public void setMaxDownloadRetryTimeMillis(long maxDownloadRetryTimeMillis) {
    }

    /** gs://bucket/path */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        return new StorageReference("").child(fullUrl.replaceFirst("^gs://[^/]*", ""));
    }

    static Context app() {
        try {
            return (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static File file(String path) {
        return new File(new File(app().getFilesDir(), "storage"), path);
    }
}
