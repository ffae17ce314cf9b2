/*
 * Wires the activity's three bound view fields to views found by id under a source view, and
 * clears them again on unbind. The one-argument constructor searches the activity window's decor
 * view, so setContentView must already have run. findRequiredViewAsType fails when an id is absent
 * or has the wrong view class, and the quoted field name in its message identifies which one.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.piasy.biv.view.BigImageView;

public class SingleImageViewerActivity_ViewBinding implements Unbinder {
  private SingleImageViewerActivity target;

  @UiThread
  public SingleImageViewerActivity_ViewBinding(SingleImageViewerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SingleImageViewerActivity_ViewBinding(SingleImageViewerActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.bigImageView = Utils.findRequiredViewAsType(source, R.id.image_target, "field 'bigImageView'", BigImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SingleImageViewerActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.bigImageView = null;
    target.progressBar = null;
  }
}
