/*
 * Connects the picture, name, about line and checkbox of one selectable-user row to a
 * SelectableUserListAdapter.ViewHolder, and releases them in unbind.
 */
package me.melvovio.gh_hookup.ui.adapter;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rey.material.widget.CheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import me.melvovio.gh_hookup.R;

public class SelectableUserListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SelectableUserListAdapter.ViewHolder target;

  @UiThread
  public SelectableUserListAdapter$ViewHolder_ViewBinding(SelectableUserListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if its id is absent from source or the view has
    // another class. The holder's constructor relies on itemCheckmark being set here before it
    // adds its listener.
    target.itemImage = Utils.findRequiredViewAsType(source, R.id.image_user, "field 'itemImage'", CircleImageView.class);
    target.itemUsername = Utils.findRequiredViewAsType(source, R.id.text_user_name, "field 'itemUsername'", AppCompatTextView.class);
    target.itemUserabout = Utils.findRequiredViewAsType(source, R.id.text_user_about, "field 'itemUserabout'", AppCompatTextView.class);
    target.itemCheckmark = Utils.findRequiredViewAsType(source, R.id.item_checkmark, "field 'itemCheckmark'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectableUserListAdapter.ViewHolder target = this.target;
    // A repeated unbind finds the target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemImage = null;
    target.itemUsername = null;
    target.itemUserabout = null;
    target.itemCheckmark = null;
  }
}
