// Replacement for Firebase Storage's StorageMetadata, which the registry does not serve.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) {
        this.reference = reference;
    }

    public StorageReference getReference() {
        return reference;
    }

    /** The object's path without a leading slash, e.g. "status/uid/file.jpg". */
    public String getPath() {
        return reference.path;
    }
}
