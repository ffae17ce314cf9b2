/*
 * Binds the country picker, number field and continue button of SignInPhoneInputFragment by id,
 * and clears them on unbind.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.hbb20.CountryCodePicker;

import me.melvovio.gh_hookup.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignInPhoneInputFragment_ViewBinding implements Unbinder {
  private SignInPhoneInputFragment target;

  @UiThread
  public SignInPhoneInputFragment_ViewBinding(SignInPhoneInputFragment target, View source) {
    this.target = target;

    // Each lookup is required, so a layout missing any of the three ids throws here instead of
    // leaving a null field.
    target.countryCodePicker = Utils.findRequiredViewAsType(source, R.id.country_picker, "field 'countryCodePicker'", CountryCodePicker.class);
    target.inputPhoneNumber = Utils.findRequiredViewAsType(source, R.id.input_number, "field 'inputPhoneNumber'", AppCompatEditText.class);
    target.buttonContinue = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'buttonContinue'", FancyButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInPhoneInputFragment target = this.target;
    // Calling unbind twice throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.countryCodePicker = null;
    target.inputPhoneNumber = null;
    target.buttonContinue = null;
  }
}
