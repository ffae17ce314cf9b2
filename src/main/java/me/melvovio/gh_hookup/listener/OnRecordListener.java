/*
 * Recording callbacks: start, cancel, finish with its recorded time, and a recording under one
 * second.
 */
package me.melvovio.gh_hookup.listener;

@SuppressWarnings("unused")
public interface OnRecordListener {

  void onStart();

  void onCancel();

  void onFinish(long recordTime);

  void onLessThanSecond();
}
