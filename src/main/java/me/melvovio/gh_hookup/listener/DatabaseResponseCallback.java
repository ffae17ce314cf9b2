/*
 * Callback receiving a database snapshot together with an object of type T.
 */
package me.melvovio.gh_hookup.listener;

import com.google.firebase.database.DataSnapshot;

public interface DatabaseResponseCallback<T> {

  void success(DataSnapshot dataSnapshot, T object);
}
