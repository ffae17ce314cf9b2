/*
 * Selection callback receiving the view, the selected object and its position.
 */
package me.melvovio.gh_hookup.listener;

public interface OnAdapterItemSelectedListener<A,B> {
  void onItemSelect(A view, B object, int position);
}
