/*
 * One method, canGoBack, returning whether going back is allowed.
 */
package me.melvovio.gh_hookup.listener;

public interface OnBackPressedListener {
  boolean canGoBack();
}
