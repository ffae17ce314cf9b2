// Replacement for Firebase Realtime Database's ValueEventListener, which the registry does not serve.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
