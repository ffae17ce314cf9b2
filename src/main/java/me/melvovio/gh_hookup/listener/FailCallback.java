/*
 * Callback with one method that receives a failure's exception.
 */
package me.melvovio.gh_hookup.listener;

@SuppressWarnings("unused")
public interface FailCallback {

  void fail(Exception e);
}
