// Replacement for Firebase Realtime Database's DatabaseReference, which the registry does not
// serve: writes go straight into the local tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null);
    }

    /** pathString may hold several segments, e.g. "statusModels/3". */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** A child with a new key that sorts after every key pushed before it; nothing is written. */
    public DatabaseReference push() {
        return child(db.pushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** null removes the node. */
    public Task<Void> setValue(Object value) {
        db.write(path, Mapper.toTree(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        db.main.post(() -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
