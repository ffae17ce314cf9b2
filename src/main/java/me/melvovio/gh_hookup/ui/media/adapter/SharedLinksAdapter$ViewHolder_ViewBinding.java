/*
 * Wires the views of one shared-link row into the matching SharedLinksAdapter.ViewHolder fields,
 * and unbind() later clears them. Every lookup is optional, so a layout without one of these ids
 * leaves that field null instead of failing. This lets the same holder class serve both the header
 * and the link layouts.
 */
package me.melvovio.gh_hookup.ui.media.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedLinksAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SharedLinksAdapter.ViewHolder target;

  public SharedLinksAdapter$ViewHolder_ViewBinding(SharedLinksAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.textHeader = Utils.findOptionalViewAsType(source, 
    		R.id.txt_header, "field 'textHeader'", AppCompatTextView.class);
    target.imageThumbnail = Utils.findOptionalViewAsType(source, 
    		R.id.image_thumbnail, "field 'imageThumbnail'", AppCompatImageView.class);
    target.textTitle = Utils.findOptionalViewAsType(source, 
    		R.id.txt_title, "field 'textTitle'", AppCompatTextView.class);
    target.textDescription = Utils.findOptionalViewAsType(source, 
    		R.id.txt_description, "field 'textDescription'", AppCompatTextView.class);
    target.textUrl = Utils.findOptionalViewAsType(source, 
    		R.id.txt_url, "field 'textUrl'", AppCompatTextView.class);
    // Plain findViewById also yields null when the id is absent, matching the optional lookups
    // above.
    target.selectedWrap = source.findViewById(R.id.selected_wrap);
  }

  @Override
  public void unbind() {
    SharedLinksAdapter.ViewHolder target = this.target;
    // A second unbind() call throws, since the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textHeader = null;
    target.imageThumbnail = null;
    target.textTitle = null;
    target.textDescription = null;
    target.textUrl = null;
    target.selectedWrap = null;
  }
}
