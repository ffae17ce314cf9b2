package me.melvovio.gh_hookup.listener;

import android.view.View;

/**
 * Allows an interaction in a fragment to be communicated to the activity and potentially other
 * fragments contained in that activity.
 */
public interface OnFragmentInteractionListener<T> {

  /**
   * Passes the object involved and the view where it happened.
   */
  void onFragmentInteraction(T object, View v);
}
