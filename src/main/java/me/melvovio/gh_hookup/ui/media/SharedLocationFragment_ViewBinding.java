/*
 * Finds the fragment's four views by id in the inflated layout and stores them in its fields,
 * failing if a required view is missing or of the wrong type. unbind sets those fields back to
 * null.
 */
package me.melvovio.gh_hookup.ui.media;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedLocationFragment_ViewBinding implements Unbinder {
  private SharedLocationFragment target;

  public SharedLocationFragment_ViewBinding(SharedLocationFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
    target.layoutEmptyContent = Utils.findRequiredView(source, R.id.layout_empty_content, "field 'layoutEmptyContent'");
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", AppCompatTextView.class);
    target.textDescription = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'textDescription'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    SharedLocationFragment target = this.target;
    // unbind may run only once; a second call throws because the target reference was already
    // dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.layoutEmptyContent = null;
    target.textTitle = null;
    target.textDescription = null;
  }
}
