/*
 * Looks up four views in a UserSelectorActivity layout by resource id and stores them into the
 * activity's fields: toolbar, search view, user list and done button. unbind() sets those fields
 * to null again, and can run only once per binding object.
 */
package me.melvovio.gh_hookup;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import br.com.liveo.searchliveo.SearchLiveo;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class UserSelectorActivity_ViewBinding implements Unbinder {
  private UserSelectorActivity target;

  /**
   * Uses the window's decor view as the root, so the ids are searched across the whole activity
   * window.
   */
  public UserSelectorActivity_ViewBinding(UserSelectorActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserSelectorActivity_ViewBinding(UserSelectorActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchLiveo = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchLiveo'", SearchLiveo.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list_users, "field 'recyclerView'", RecyclerView.class);
    target.fabDone = Utils.findRequiredViewAsType(source, R.id.fab_done, "field 'fabDone'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    UserSelectorActivity target = this.target;
    // A second unbind call throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.searchLiveo = null;
    target.recyclerView = null;
    target.fabDone = null;
  }
}
