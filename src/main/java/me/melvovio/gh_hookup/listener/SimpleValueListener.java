/*
 * Adapts ValueEventListener so that subclasses implement only onSnapshot. Every data change is
 * forwarded there, and a cancelled read is ignored, so callers get no error signal.
 */
package me.melvovio.gh_hookup.listener;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public abstract class SimpleValueListener implements ValueEventListener {

  @Override
  public void onDataChange(DataSnapshot dataSnapshot) {
    onSnapshot(dataSnapshot);
  }

  @Override
  public void onCancelled(DatabaseError databaseError) {}

  public abstract void onSnapshot(DataSnapshot dataSnapshot);
}
