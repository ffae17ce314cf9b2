/*
 * Wires the views of one shared-location row into the SharedLocationAdapter.ViewHolder fields, and
 * clears them again in unbind(). The lookups are optional, so header rows whose layout lacks the
 * thumbnail, description or selection views get null fields rather than an error.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedLocationAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SharedLocationAdapter.ViewHolder target;

  public SharedLocationAdapter$ViewHolder_ViewBinding(SharedLocationAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.textHeader = Utils.findOptionalViewAsType(source, 
    		R.id.txt_header, "field 'textHeader'", AppCompatTextView.class);
    target.imageThumbnail = Utils.findOptionalViewAsType(source, 
    		R.id.image_thumbnail, "field 'imageThumbnail'", AppCompatImageView.class);
    target.textDescription = Utils.findOptionalViewAsType(source, 
    		R.id.txt_description, "field 'textDescription'", AppCompatTextView.class);
    // findViewById returns null when the id is missing, just like the optional lookups.
    target.selectedWrap = source.findViewById(R.id.selected_wrap);
  }

  @Override
  public void unbind() {
    SharedLocationAdapter.ViewHolder target = this.target;
    // Calling unbind() twice throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textHeader = null;
    target.imageThumbnail = null;
    target.textDescription = null;
    target.selectedWrap = null;
  }
}
