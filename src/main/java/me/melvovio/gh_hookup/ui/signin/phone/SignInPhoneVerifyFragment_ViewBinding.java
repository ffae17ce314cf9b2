/*
 * Puts the three views of the phone-verify page into the fragment's fields when built, and clears
 * them again on unbind. Each lookup fails with an error naming the field if the id is missing or
 * the view has another type.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mukesh.OtpView;

import me.melvovio.gh_hookup.R;

import mehdi.sakout.fancybuttons.FancyButton;

public class SignInPhoneVerifyFragment_ViewBinding implements Unbinder {
  private SignInPhoneVerifyFragment target;

  public SignInPhoneVerifyFragment_ViewBinding(SignInPhoneVerifyFragment target, View source) {
    this.target = target;

    target.otpHelperText = Utils.findRequiredViewAsType(source, R.id.otp_helper_text, "field 'otpHelperText'", AppCompatTextView.class);
    target.otpView = Utils.findRequiredViewAsType(source, R.id.otp_view, "field 'otpView'", OtpView.class);
    target.buttonResend = Utils.findRequiredViewAsType(source, R.id.btn_resend, "field 'buttonResend'", FancyButton.class);
  }

  @Override
  public void unbind() {
    SignInPhoneVerifyFragment target = this.target;
    // A second unbind call throws, since the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.otpHelperText = null;
    target.otpView = null;
    target.buttonResend = null;
  }
}
