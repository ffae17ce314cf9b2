/*
 * Puts the profile page's image, change-image button, name input and continue button into the
 * fragment's fields by id, and clears them on unbind. Each lookup fails with an error naming the
 * field when the view is absent or of another type.
 */
package me.melvovio.gh_hookup.ui.signin.phone;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jcminarro.roundkornerlayout.RoundKornerLinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;

import mehdi.sakout.fancybuttons.FancyButton;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

public class SignInProfileFragment_ViewBinding implements Unbinder {
  private SignInProfileFragment target;

  public SignInProfileFragment_ViewBinding(SignInProfileFragment target, View source) {
    this.target = target;

    target.imageProfile = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'imageProfile'", CircleImageView.class);
    target.buttonChangeImage = Utils.findRequiredViewAsType(source, R.id.button_change_image, "field 'buttonChangeImage'", RoundKornerLinearLayout.class);
    target.inputName = Utils.findRequiredViewAsType(source, R.id.input_name, "field 'inputName'", ExtendedEditText.class);
    target.buttonContinue = Utils.findRequiredViewAsType(source, R.id.btn_continue, "field 'buttonContinue'", FancyButton.class);
  }

  @Override
  public void unbind() {
    SignInProfileFragment target = this.target;
    // Unbinding twice throws, because the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the old views.
    target.imageProfile = null;
    target.buttonChangeImage = null;
    target.inputName = null;
    target.buttonContinue = null;
  }
}
