/*
 * Connects the document fragment's view fields to views found by id in its inflated layout, and
 * disconnects them again on unbind. ButterKnife.bind in onCreateView creates it.
 */
package me.melvovio.gh_hookup.ui.media;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedDocumentFragment_ViewBinding implements Unbinder {
  private SharedDocumentFragment target;

  public SharedDocumentFragment_ViewBinding(SharedDocumentFragment target, View source) {
    this.target = target;

    // Each lookup throws, with the field named in the message, when the id is missing or, for
    // typed lookups, when the view has another type.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.layoutEmptyContent = Utils.findRequiredView(source, R.id.layout_empty_content, "field 'layoutEmptyContent'");
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", AppCompatTextView.class);
    target.textDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'textDescription'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SharedDocumentFragment target = this.target;
    // A second unbind throws, since target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields stops the fragment from holding on to its views after unbind.
    target.recyclerView = null;
    target.layoutEmptyContent = null;
    target.textTitle = null;
    target.textDescription = null;
  }
}
