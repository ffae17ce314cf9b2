/*
 * Binds the continue button of SignInFinishedFragment and releases it on unbind.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignInFinishedFragment_ViewBinding implements Unbinder {
  private SignInFinishedFragment target;

  @UiThread
  public SignInFinishedFragment_ViewBinding(SignInFinishedFragment target, View source) {
    this.target = target;

    // A required lookup throws if the layout has no btn_continue view, rather than leaving the
    // field null.
    target.buttonContinue = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'buttonContinue'", FancyButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInFinishedFragment target = this.target;
    // Only one unbind is allowed. The next call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonContinue = null;
  }
}
