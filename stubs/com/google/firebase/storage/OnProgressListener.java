// Replacement for Firebase Storage's OnProgressListener, which the registry does not serve.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
