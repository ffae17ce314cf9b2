/*
 * Connects the icon, title and description views of one profile-info row to a
 * ProfileInfoAdapter.ViewHolder, and releases them in unbind. Each lookup throws if its id is
 * missing from source or the view has another class. unbind clears the three fields and the
 * target, and a repeated call throws because the target is already gone.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.melvovio.gh_hookup.R;

public class ProfileInfoAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProfileInfoAdapter.ViewHolder target;

  @UiThread
  public ProfileInfoAdapter$ViewHolder_ViewBinding(ProfileInfoAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.imageIcon = Utils.findRequiredViewAsType(source, R.id.image_icon, "field 'imageIcon'", AppCompatImageView.class);
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'textTitle'", AppCompatTextView.class);
    target.textDescription = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'textDescription'", AppCompatTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileInfoAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageIcon = null;
    target.textTitle = null;
    target.textDescription = null;
  }
}
