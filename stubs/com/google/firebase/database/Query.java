// Replacement for Firebase Realtime Database's Query, which the registry does not serve: a path in
// the local tree, optionally ordered by a child's value.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase db;
    /** Slash-separated, no leading slash; "" is the root. */
    final String path;
    final String orderBy;

    Query(FirebaseDatabase db, String path, String orderBy) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(String path) {
        return new Query(db, this.path, path);
    }

    /** The whole tree is local, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }
}
