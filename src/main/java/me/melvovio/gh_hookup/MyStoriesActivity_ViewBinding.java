/*
 * Assigns MyStoriesActivity's single list field from the list_status view under the window root,
 * and nulls it again in unbind. unbind can succeed only once; any second call throws.
 */
package me.melvovio.gh_hookup;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MyStoriesActivity_ViewBinding implements Unbinder {
  private MyStoriesActivity target;

  public MyStoriesActivity_ViewBinding(MyStoriesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MyStoriesActivity_ViewBinding(MyStoriesActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list_status, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MyStoriesActivity target = this.target;
    // Checked before clearing, so a repeated unbind fails loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
