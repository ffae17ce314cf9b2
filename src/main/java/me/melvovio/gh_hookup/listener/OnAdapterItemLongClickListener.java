/*
 * Long-click callback with the view, item and position, returning a boolean.
 */
package me.melvovio.gh_hookup.listener;

@SuppressWarnings("unused")
public interface OnAdapterItemLongClickListener<A,B> {

  boolean onItemLongClick(A view, B object, int position);
}
