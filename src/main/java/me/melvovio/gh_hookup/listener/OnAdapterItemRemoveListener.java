/*
 * Removal callback receiving the view, the removed object and its position.
 */
package me.melvovio.gh_hookup.listener;

public interface OnAdapterItemRemoveListener<A,B> {

  void onItemRemove(A view, B object, int position);
}
