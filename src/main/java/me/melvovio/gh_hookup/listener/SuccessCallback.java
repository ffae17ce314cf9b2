/*
 * Success callback that receives one result object of type T.
 */
package me.melvovio.gh_hookup.listener;

@SuppressWarnings("unused")
public interface SuccessCallback<T> {

  void success(T object);
}
