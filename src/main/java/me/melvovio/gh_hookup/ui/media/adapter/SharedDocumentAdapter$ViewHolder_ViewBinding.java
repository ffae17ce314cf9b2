/*
 * Connects a SharedDocumentAdapter.ViewHolder's fields to the views of its inflated item and later
 * releases them. The constructor assigns each field by looking up its id in the source view, and
 * unbind sets those same fields to null so the holder no longer refers to those views.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedDocumentAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SharedDocumentAdapter.ViewHolder target;

  public SharedDocumentAdapter$ViewHolder_ViewBinding(SharedDocumentAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Optional lookups give null when the inflated layout has no view with that id. The holder is
    // built from either the header layout or the document layout, so some fields stay null.
    target.textHeader = Utils.findOptionalViewAsType(source, R.id.txt_header, "field 'textHeader'", AppCompatTextView.class);
    target.imageIcon = Utils.findOptionalViewAsType(source, R.id.image_icon, "field 'imageIcon'", AppCompatImageView.class);
    target.textExtension = Utils.findOptionalViewAsType(source, R.id.text_extension, "field 'textExtension'", AppCompatTextView.class);
    target.textFilename = Utils.findOptionalViewAsType(source, R.id.text_filename, "field 'textFilename'", AppCompatTextView.class);
    target.textSize = Utils.findOptionalViewAsType(source, R.id.text_size, "field 'textSize'", AppCompatTextView.class);
    target.textTime = Utils.findOptionalViewAsType(source, R.id.text_time, "field 'textTime'", AppCompatTextView.class);
    // The two wrapper views use findViewById, which also gives null when the id is absent.
    target.imageIconWrap = source.findViewById(R.id.image_icon_wrap);
    target.selectedWrap = source.findViewById(R.id.selected_wrap);
  }

  @Override
  public void unbind() {
    SharedDocumentAdapter.ViewHolder target = this.target;
    // Calling unbind twice throws, because target is set to null on the first call before the
    // fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textHeader = null;
    target.imageIcon = null;
    target.textExtension = null;
    target.textFilename = null;
    target.textSize = null;
    target.textTime = null;
    target.imageIconWrap = null;
    target.selectedWrap = null;
  }
}
