/*
 * Callbacks for before a link preview loads, for its result with a null flag, and for
 * cancellation.
 */
package me.melvovio.gh_hookup.listener;

import me.melvovio.gh_hookup.util.model.SourceContent;

public interface LinkPreviewCallback {

  void onPreExecute();

  void onPostExecute(SourceContent sourceContent, boolean isNull);

  void onCancel();
}
