/*
 * Connects a SharedContactsAdapter.ViewHolder's fields to the views of its inflated item and later
 * releases them. The constructor fills each field by id from the source view, and unbind sets the
 * same fields back to null so the holder stops referencing those views.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;

public class SharedContactsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SharedContactsAdapter.ViewHolder target;

  public SharedContactsAdapter$ViewHolder_ViewBinding(SharedContactsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Optional lookups leave a field null when the inflated layout has no view with that id. This
    // matters because one holder class is built from either the header layout or the contact
    // layout.
    target.textHeader = Utils.findOptionalViewAsType(source, R.id.txt_header, "field 'textHeader'", AppCompatTextView.class);
    target.imageThumbnail = Utils.findOptionalViewAsType(source, R.id.image_thumbnail, "field 'imageThumbnail'", CircleImageView.class);
    target.textTitle = Utils.findOptionalViewAsType(source, R.id.txt_name, "field 'textTitle'", AppCompatTextView.class);
    target.textDetails = Utils.findOptionalViewAsType(source, R.id.txt_details, "field 'textDetails'", AppCompatTextView.class);
    target.buttonCall = Utils.findOptionalViewAsType(source, R.id.btn_call, "field 'buttonCall'", AppCompatImageButton.class);
    target.buttonMessage = Utils.findOptionalViewAsType(source, R.id.btn_message, "field 'buttonMessage'", AppCompatImageButton.class);
    // A plain findViewById, which likewise yields null when the layout lacks this id.
    target.selectedWrap = source.findViewById(R.id.selected_wrap);
  }

  @Override
  public void unbind() {
    SharedContactsAdapter.ViewHolder target = this.target;
    // A second unbind is rejected. The target reference is dropped before its fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textHeader = null;
    target.imageThumbnail = null;
    target.textTitle = null;
    target.textDetails = null;
    target.buttonCall = null;
    target.buttonMessage = null;
    target.selectedWrap = null;
  }
}
