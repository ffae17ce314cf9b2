/*
 * Callback receiving the adapter position at which a swipe was performed.
 */
package me.melvovio.gh_hookup.listener;

public interface ISwipeControllerActions {

  void onSwipePerformed(int position);
}
