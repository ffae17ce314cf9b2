package me.melvovio.gh_hookup.listener;

/** Defines the callback that will be called when the operation is complete. */
public interface CompleteCallback<T> {

  /**
   * Occurs after the operation is complete.
   *
   * @param result the result.
   */
  void complete(T result);
}
