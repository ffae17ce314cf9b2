/*
 * Binds SignInActivity's four view fields to views found by id under a root view, and sets them
 * back to null on unbind. The one-argument constructor searches from the window's decor view.
 * SignInActivity's setupContext and setupNeeds read these fields right after ButterKnife.bind in
 * onCreate.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.widget.TextSwitcher;

import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.shuhart.stepview.StepView;

import me.melvovio.gh_hookup.ui.views.SoulViewPager;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  public SignInActivity_ViewBinding(SignInActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SignInActivity_ViewBinding(SignInActivity target, View source) {
    this.target = target;

    // Each view is required: a missing id or a view of the wrong class fails at once, naming the
    // field.
    target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.nestedScrollView, "field 'nestedScrollView'", NestedScrollView.class);
    target.stepView = Utils.findRequiredViewAsType(source, R.id.step_view, "field 'stepView'", StepView.class);
    target.textSwitcher = Utils.findRequiredViewAsType(source, R.id.step_view_text, "field 'textSwitcher'", TextSwitcher.class);
    target.soulPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'soulPager'", SoulViewPager.class);
  }

  @Override
  public void unbind() {
    SignInActivity target = this.target;
    // A second unbind throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nestedScrollView = null;
    target.stepView = null;
    target.textSwitcher = null;
    target.soulPager = null;
  }
}
