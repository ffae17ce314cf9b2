/*
 * Sets the links fragment's list, empty-state view and two text views from its inflated layout by
 * id, and clears them on unbind. ButterKnife.bind in onCreateView creates it.
 */
package me.melvovio.gh_hookup.ui.media;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedLinksFragment_ViewBinding implements Unbinder {
  private SharedLinksFragment target;

  public SharedLinksFragment_ViewBinding(SharedLinksFragment target, View source) {
    this.target = target;

    // A missing id or a wrong view type throws, with the field name in the message.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.layoutEmptyContent = Utils.findRequiredView(source, R.id.layout_empty_content, "field 'layoutEmptyContent'");
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", AppCompatTextView.class);
    target.textDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'textDescription'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SharedLinksFragment target = this.target;
    // Unbinding twice throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.layoutEmptyContent = null;
    target.textTitle = null;
    target.textDescription = null;
  }
}
