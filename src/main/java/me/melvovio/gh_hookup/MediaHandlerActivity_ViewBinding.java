/*
 * Binds the media screen's pager, caption field and send button from a root view into the
 * activity's fields, and nulls them on unbind. The decor-view constructor needs the activity's
 * layout already set, since each required lookup raises an error naming the field when a view is
 * missing or of another class.
 */
package me.melvovio.gh_hookup;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tbuonomo.creativeviewpager.CreativeViewPager;

public class MediaHandlerActivity_ViewBinding implements Unbinder {
  private MediaHandlerActivity target;

  public MediaHandlerActivity_ViewBinding(MediaHandlerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MediaHandlerActivity_ViewBinding(MediaHandlerActivity target, View source) {
    this.target = target;

    target.creativeViewPager = Utils.findRequiredViewAsType(source, R.id.creativeViewPagerView, "field 'creativeViewPager'", CreativeViewPager.class);
    target.appCompatEditText = Utils.findRequiredViewAsType(source, R.id.input_caption, "field 'appCompatEditText'", AppCompatEditText.class);
    target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.fab_send, "field 'floatingActionButton'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    MediaHandlerActivity target = this.target;
    // The target reference is dropped right after this check, so any later unbind call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.creativeViewPager = null;
    target.appCompatEditText = null;
    target.floatingActionButton = null;
  }
}
