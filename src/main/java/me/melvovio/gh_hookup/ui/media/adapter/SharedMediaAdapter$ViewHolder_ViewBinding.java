/*
 * Binds the views of a SharedMediaAdapter.ViewHolder from its item view and releases them again.
 * The constructor fills five holder fields by id, and unbind clears them and may run only once.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedMediaAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SharedMediaAdapter.ViewHolder target;

  @UiThread
  public SharedMediaAdapter$ViewHolder_ViewBinding(
      SharedMediaAdapter.ViewHolder target, View source) {
    this.target = target;

    // Optional lookups leave a field null when its id is absent from the view, so one holder class
    // can take either the header layout or the media layout.
    target.textHeader = Utils.findOptionalViewAsType(source, R.id.txt_header, "field 'textHeader'",
        AppCompatTextView.class);
    target.itemImage = Utils.findOptionalViewAsType(source, R.id.item_image, "field 'itemImage'",
        AppCompatImageView.class);
    target.wrapVideo = source.findViewById(R.id.wrap_video);
    target.textTime = Utils.findOptionalViewAsType(source, R.id.txt_time, "field 'textTime'",
        AppCompatTextView.class);
    target.selectedWrap = source.findViewById(R.id.selected_wrap);
  }

  @Override
  @CallSuper
  public void unbind() {
    SharedMediaAdapter.ViewHolder target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textHeader = null;
    target.itemImage = null;
    target.wrapVideo = null;
    target.textTime = null;
    target.selectedWrap = null;
  }
}
