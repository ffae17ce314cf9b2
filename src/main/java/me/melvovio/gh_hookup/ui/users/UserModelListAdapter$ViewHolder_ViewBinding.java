/*
 * Connects a user row's picture, online badge, name and about views to the matching ViewHolder
 * fields by resource id. The constructor fills the fields from the row view, and unbind clears
 * them again. unbind can be called only once per binding.
 */
package me.melvovio.gh_hookup.ui.users;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;

public class UserModelListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private UserModelListAdapter.ViewHolder target;

  public UserModelListAdapter$ViewHolder_ViewBinding(UserModelListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // A row layout that lacks the id, or holds a different view type there, fails with the quoted
    // field name in the error.
    target.imageUser = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'imageUser'", CircleImageView.class);
    target.imageOnline = Utils.findRequiredViewAsType(source, R.id.image_online, "field 'imageOnline'", CircleImageView.class);
    target.textUserName = Utils.findRequiredViewAsType(source, R.id.text_user_name, "field 'textUserName'", TextView.class);
    target.textUserAbout = Utils.findRequiredViewAsType(source, R.id.text_user_about, "field 'textUserAbout'", TextView.class);
  }

  @Override
  public void unbind() {
    UserModelListAdapter.ViewHolder target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageUser = null;
    target.imageOnline = null;
    target.textUserName = null;
    target.textUserAbout = null;
  }
}
