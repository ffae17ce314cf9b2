/*
 * Wires ProfileDialogActivity's six view fields to views found by id under a root view, and sets
 * them back to null on unbind. The one-argument constructor searches the activity window's decor
 * view. Each binding can be unbound only once.
 */
package me.melvovio.gh_hookup;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ProfileDialogActivity_ViewBinding implements Unbinder {
  private ProfileDialogActivity target;

  public ProfileDialogActivity_ViewBinding(ProfileDialogActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ProfileDialogActivity_ViewBinding(ProfileDialogActivity target, View source) {
    this.target = target;

    // Each lookup is required. It fails at once if the id is missing or its view is not of the
    // given class, and the quoted field name appears in that failure message.
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", ViewGroup.class);
    target.imageUser = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'imageUser'", AppCompatImageView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'textName'", AppCompatTextView.class);
    target.textAbout = Utils.findRequiredViewAsType(source, R.id.txt_about, "field 'textAbout'", AppCompatTextView.class);
    target.buttonMessage = Utils.findRequiredViewAsType(source, R.id.btn_message, "field 'buttonMessage'", AppCompatImageButton.class);
    target.buttonInfo = Utils.findRequiredViewAsType(source, R.id.btn_info, "field 'buttonInfo'", AppCompatImageButton.class);
  }

  @Override
  public void unbind() {
    ProfileDialogActivity target = this.target;
    // target is cleared before the fields are nulled, so a second unbind call throws instead of
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.imageUser = null;
    target.textName = null;
    target.textAbout = null;
    target.buttonMessage = null;
    target.buttonInfo = null;
  }
}
