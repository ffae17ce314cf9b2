/*
 * Callback with a single no-argument method for when an animation ends.
 */
package me.melvovio.gh_hookup.listener;

public interface OnBasketAnimationEnd {
  void onAnimationEnd();
}
