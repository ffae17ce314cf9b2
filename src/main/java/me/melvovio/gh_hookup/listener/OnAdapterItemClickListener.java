/*
 * Click callback receiving the view, the item object and its position.
 */
package me.melvovio.gh_hookup.listener;

@SuppressWarnings("unused")
public interface OnAdapterItemClickListener<A,B> {

  void onItemClick(A view, B object, int position);
}
