/*
 * Finds the shared-media grid cell's image and progress views by id and stores them in the holder,
 * then nulls them on unbind. ButterKnife.bind in the holder's constructor reaches this class
 * through its Outer$Inner_ViewBinding name.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class SharedMediaGridAdapter$ItemHolder_ViewBinding implements Unbinder {
  private SharedMediaGridAdapter.ItemHolder target;

  public SharedMediaGridAdapter$ItemHolder_ViewBinding(SharedMediaGridAdapter.ItemHolder target,
      View source) {
    this.target = target;

    target.itemImage = Utils.findRequiredViewAsType(source, R.id.item_image, "field 'itemImage'", AppCompatImageView.class);
    target.itemProgress = Utils.findRequiredView(source, R.id.progress_bar, "field 'itemProgress'");
  }

  @Override
  public void unbind() {
    SharedMediaGridAdapter.ItemHolder target = this.target;
    // Unbind may run once per binding: the first call nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemImage = null;
    target.itemProgress = null;
  }
}
