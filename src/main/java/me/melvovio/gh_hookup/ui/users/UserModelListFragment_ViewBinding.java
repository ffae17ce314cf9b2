/*
 * Connects the list fragment's empty-content placeholder and its RecyclerView to the fragment's
 * fields by resource id, and clears them in unbind. A second unbind is rejected.
 */
package me.melvovio.gh_hookup.ui.users;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class UserModelListFragment_ViewBinding implements Unbinder {
  private UserModelListFragment target;

  public UserModelListFragment_ViewBinding(UserModelListFragment target, View source) {
    this.target = target;

    // The placeholder needs no cast, so the plain lookup is used; the list is checked against
    // RecyclerView.
    target.layoutEmpty = Utils.findRequiredView(source, R.id.layout_empty_content, "field 'layoutEmpty'");
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    UserModelListFragment target = this.target;
    // A repeated unbind throws, because target was set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutEmpty = null;
    target.recyclerView = null;
  }
}
