/*
 * Binds AudioPickerActivity's toolbar, search view, list and done button by id, and clears those
 * fields again on unbind.
 */
package me.melvovio.gh_hookup;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import br.com.liveo.searchliveo.SearchLiveo;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AudioPickerActivity_ViewBinding implements Unbinder {
  private AudioPickerActivity target;

  public AudioPickerActivity_ViewBinding(AudioPickerActivity target) {
    // Uses the window's decor view as the root for the lookups.
    this(target, target.getWindow().getDecorView());
  }

  public AudioPickerActivity_ViewBinding(AudioPickerActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so the layout must
    // contain all four views.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.searchLiveo = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'searchLiveo'", SearchLiveo.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list_users, "field 'recyclerView'", RecyclerView.class);
    target.fabDone = Utils.findRequiredViewAsType(source, R.id.fab_done, "field 'fabDone'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    AudioPickerActivity target = this.target;
    // Unbinding twice throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields releases the activity's hold on its views.
    target.toolbar = null;
    target.searchLiveo = null;
    target.recyclerView = null;
    target.fabDone = null;
  }
}
