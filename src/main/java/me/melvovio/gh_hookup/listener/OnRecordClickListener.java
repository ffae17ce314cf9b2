/*
 * Click callback that receives only the clicked view.
 */
package me.melvovio.gh_hookup.listener;

import android.view.View;

public interface OnRecordClickListener {
  void onClick(View v);
}
